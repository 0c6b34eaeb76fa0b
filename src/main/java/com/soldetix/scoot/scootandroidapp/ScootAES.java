/*
 * Builds, checks and encrypts CRC-protected command packets for the scooter link. At the core is a
 * bitwise CRC-16 with polynomial 0x1021, a zero start value and the highest bit of each byte
 * first. CheckScootPacketCRC compares that CRC with a received packet's two-byte trailer.
 * CreateCommandPacket appends it to each 16-byte command, stamped with a per-instance sequence
 * counter. Such a packet is exactly one AES block, the size EncryptPacket's unpadded CBC mode
 * needs.
 */
package com.soldetix.scoot.scootandroidapp;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScootAES {
    /**
     * Expected CRC16_Scoot result for the ASCII bytes of "123456789"; 0x31C3 in hex.
     */
    public static final int SCOOT_TEST_CRC = 12739;
    public static final byte BLE_CMD_SPI_IMGDATA = 0x14;
    public static final byte SCT_PKT_SERVER_CMD = 0x04;      ///> Command to pass on to scooter.
    public static final byte SCT_PKT_SCOOT_CMD = 0x05;      ///> Command to pass on to scooter.
    public static final byte SCT_PKT_SPI_DATA = 0x19;      ///> Packet contains SPI data to transmit.

    private static final String TAG = ScootAES.class.getSimpleName();


    /**
     * Next sequence number, starting at 1 and raised after each CreateCommandPacket; only its low
     * 16 bits are written, so sequences repeat every 65536 packets.
     */
    private int m_nSequence = 1;

    /*
     * Function TestAES()
     *
     *
     * TestAES - Test the CRC implementation against a known value.
     */
    public boolean TestAES() {
        // Stays false unless the CRC matches; an UnsupportedEncodingException is swallowed, so the
        // method returns false with no log.
        boolean bPassed = false;

        try {
            byte[] testBytes = ("123456789").getBytes("ASCII");
            if(CRC16_Scoot(testBytes) != SCOOT_TEST_CRC) {
                Log.e(TAG, "CRC algorithm failure.");
            }
            else
                bPassed = true;
        } catch (UnsupportedEncodingException e) {

        }

        return bPassed;
    }

    /*
     *  Function CRC16_Scoot()
     *
     * Do a CRC16 calculation, which is done by Scoot.
     */
    public static int CRC16_Scoot(byte[] bytes, int start, int length)
    {
        // Calculate the CRC over the given range of the array.
        byte[] crcbytes = new byte[length];
        System.arraycopy(bytes, start, crcbytes, 0, length);

        return CRC16_Scoot(crcbytes);
    }


    /*
     * Function  CRC16_Scoot
     * Parameters: byte array to be CRC'd.
     */
    public static int CRC16_Scoot(byte[] bytes) {
        int nCRC = 0x0000;
        boolean bit_k;
        boolean c15;
        int polynom = 0x1021;

        for(byte b : bytes) {
            for(int i = 0; i < 8; i++) {
                // The & 1 keeps just the wanted bit, so sign extension of bytes at or above 0x80
                // cannot change it.
                bit_k = ((b >> (7 - i)) & 1) == 1;
                c15 = ((nCRC >> 15) & 1) == 1;
                nCRC <<= 1;

                // The feed bit and the old top bit differ, so the polynomial is applied. Bits
                // pushed above bit 15 never flow back down, so one mask at the end equals masking
                // at every step.
                if (c15 ^ bit_k) {
                    nCRC ^= polynom;
                }
            }
        }

        nCRC = nCRC & 0xFFFF;

        return nCRC;

    }

    /**
     * Same CRC over the first nSize bytes, without copying; nSize 0 returns 0, and nSize beyond
     * the array throws ArrayIndexOutOfBoundsException.
     */
    public static int CRC16_Scoot(byte[] bytes, int nSize) {
        int crc = 0x0000;
        boolean bit_k;
        boolean c15;
        int polynom = 0x1021;

        // byte has no unsigned modifier, convert to integer, then set bits.
        for(int idx = 0; idx < nSize; idx++) {
            byte b = bytes[idx];
            for(int i = 0; i < 8; i++) {
                bit_k = ((b >> (7 - i)) & 1) == 1;
                c15 = ((crc >> 15) & 1) == 1;
                crc <<= 1;

                if (c15 ^ bit_k) {
                    crc ^= polynom;
                }
            }
        }

        crc = crc & 0xFFFF;

        return crc;
    }


    /*
     * Function: CheckScootPacketCRC
     *
     * Check CRC in packet.
     */
    public static boolean CheckScootPacketCRC(byte[] packet) {
        boolean bRet = true;
        // The last two bytes are the CRC trailer; a packet under two bytes makes this size
        // negative and throws NegativeArraySizeException.
        byte[] calc_bytes = new byte[packet.length - 2];

        System.arraycopy(packet, 0, calc_bytes, 0, packet.length - 2);

        // Calculate the CRC of the array.
        int crc = CRC16_Scoot(calc_bytes);
        // The trailer is low byte then high byte; the mask turns the signed short back into
        // 0..0xFFFF, so C3 31 gives 0x31C3 and trailers above 0x7FFF still compare equal.
        int crc_packet = 0x0000FFFF & ScootAdV1.getShortFromBytes(packet[packet.length - 2], packet[packet.length - 1]);

        if(crc != crc_packet) {
            Log.i(TAG, String.format("CRC check failed, CRC 0x%X, calc 0x%X. Length is %d.", crc_packet, crc, calc_bytes.length));
            bRet = false;
        }
        return bRet;
    }

    public byte[] EncryptPacket(byte[] packet) {
        byte[] securityKey = new byte[]{
                0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00
        };
        byte[] ret = null;

        Log.d(TAG, "Encrypting data...");

        String szCipher = "AES/CBC/NoPadding";

        SecretKeySpec secretSpec = new SecretKeySpec(securityKey, szCipher);
        Cipher cipher;

        try {
            cipher = Cipher.getInstance(szCipher);
            cipher.init(Cipher.ENCRYPT_MODE, secretSpec,
                   new IvParameterSpec(new byte[]{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f}));
            // NoPadding needs a length that is a multiple of 16; any other length throws, the
            // catch logs it, and ret stays null, which the next log shows as [Null byte array].
            ret = cipher.doFinal(packet);
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting, " + e.getLocalizedMessage());
        }

        Log.d(TAG, "Encrypted packet: " + ScootAdV1.bytesToHex(ret));

        return ret;
    }

    public byte[] CreateCommandPacket(byte cmd, int value) {
        byte[] ret = new byte[16];

        ret[0] = 16;
        ret[1] = cmd;
        // Only the low 16 bits of value go out, low byte first: 0x1234 gives ret[2] = 0x34 and
        // ret[3] = 0x12.
        ret[2] = (byte)(value & 0x000000FF);
        ret[3] = (byte)((value >> 8) & 0x000000FF);
        ret[4] = (byte)(m_nSequence & 0x000000FF);
        ret[5] = (byte)((m_nSequence >> 8) & 0x000000FF);
        ret[6] = ret[7] = ret[8] = ret[9] = ret[10] = ret[11] = ret[12] = ret[13] = 0x00;

        // The CRC covers bytes 0 to 13 (length 16 minus the 2 trailer bytes) and lands low byte
        // first in 14 and 15, the layout CheckScootPacketCRC reads back.
        int crc = CRC16_Scoot(ret, ret[0] - 2);

        ret[14] = (byte)(crc & 0x000000FF);
        ret[15] = (byte)((crc >> 8) & 0x000000FF);

        m_nSequence++;
        return ret;
    }
}
