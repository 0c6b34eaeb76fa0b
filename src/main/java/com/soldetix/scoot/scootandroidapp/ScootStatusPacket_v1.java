/*
 * Decodes a fixed 20-byte status packet, read from a byte array at a given offset, into firmware,
 * Scootloader, BLE and build version numbers, a log error count, two board bytes and a 32-bit
 * self-test word, and formats them as a text report. The constructor does all decoding once
 * through ScootAdV1's byte helpers, so every field except the counter is final. A buffer with
 * fewer than 20 bytes past the offset gives zeroed fields and an all-ones self-test word instead
 * of an exception. toString ends its report with the self-test word expanded by STF_toString into
 * the labels of its set bits.
 */
package com.soldetix.scoot.scootandroidapp;

import android.util.Log;

public class ScootStatusPacket_v1
{
    private static final String TAG = ScootStatusPacket_v1.class.getSimpleName();
    /**
     * Bytes needed from the offset; the last field read ends at offset+17, so this length covers
     * every read.
     */
    private final int BLE_STATUS_PACKET_LENGTH = 20;
    
    /**
     * Each flag is a single bit of the self-test word, in bit order 0 to 31; bits 19 to 31 carry
     * only positional labels, and 0x80000000 is a negative int, which the bitwise AND in
     * statusTest still handles.
     */
    private final int STF_TEST_EEPROM = 0x01,
                      STF_TEST_LMU = 0x02,
                      STF_TEST_ATSHA = 0x04,
                      STF_TEST_ACCEL = 0x08,
                      STF_TEST_ENCR = 0x10,
                      STF_TEST_SCTINIT = 0x20,
                      STF_TEST_STARTUP = 0x40,
                      STF_TEST_CANBUS = 0x80,
                      STF_TEST_SCOM = 0x100,
                      STF_TEST_SMBUS = 0x200,
                      STF_TEST_SETTINGS = 0x400,
                      STF_TEST_BLE = 0x800,
                      STF_TEST_CRC = 0x1000,
                      STF_HARDWARE_VERSION = 0x2000,
                      STF_SPI_FLASH = 0x4000,
                      STF_UART_EXPANDER = 0x8000,
                      STF_HOT_FRAME_CONDITION = 0x10000,
                      STF_TEST_AUXBATT = 0x20000,
                      STF_TEST_16V_RAIL = 0x40000,
                      STF_BIT19 = 0x80000,
                      STF_BIT20 = 0x100000,
                      STF_BIT21 = 0x200000,
                      STF_BIT22 = 0x400000,
                      STF_BIT23 = 0x800000,
                      STF_BIT24 = 0x1000000,
                      STF_BIT25 = 0x2000000,
                      STF_BIT26 = 0x4000000,
                      STF_BIT27 = 0x8000000,
                      STF_BIT28 = 0x10000000,
                      STF_BIT29 = 0x20000000,
                      STF_BIT30 = 0x40000000,
                      STF_BIT31 = 0x80000000;
                    
    
    /**
     * Sixteen-bit packet fields widened to int.
     */
    private final int m_usFirmwareVersion;
	private final int m_usLogErrorCount;
	private final int m_usScootloaderVersion;
	private final int m_usBLEVersion;
	private final int m_usBuildNumber;
    /**
     * Raw Java bytes are signed, so a value above 0x7F reads as negative.
     */
    private final byte m_ucBoardRevision, m_ucReserved;
    private final int m_ulSelfTestStatus;
    private int m_nStatusPackets = 0;

    ScootStatusPacket_v1(byte[] packet, int offset) {
        // Compares the bytes remaining after the offset, not the whole array, so a 30-byte array
        // at offset 12 (18 left) falls to the else branch.
        if (packet.length - offset >= BLE_STATUS_PACKET_LENGTH) {
            // Bytes at offset and offset+1 are never read.
            m_usFirmwareVersion = ScootAdV1.getShortFromBytes(packet[offset+2], packet[offset+3]);
            m_usLogErrorCount = ScootAdV1.getShortFromBytes(packet[offset+4], packet[offset+5]);
            m_usScootloaderVersion = ScootAdV1.getShortFromBytes(packet[offset+6], packet[offset+7]);
            m_usBLEVersion = ScootAdV1.getShortFromBytes(packet[offset+8], packet[offset+9]);
            m_usBuildNumber = ScootAdV1.getShortFromBytes(packet[offset+10], packet[offset+11]);
            m_ucBoardRevision = packet[offset+12];
            m_ucReserved = packet[offset+13];
            // Reads the four bytes at offset+14 through offset+17.
            m_ulSelfTestStatus = ScootAdV1.getIntFromBytes(packet, offset+14);
            m_nStatusPackets++;
        } else {
            m_usFirmwareVersion = 0;
            m_usLogErrorCount = 0;
            m_usScootloaderVersion = 0;
            m_usBLEVersion = 0;
            m_usBuildNumber = 0;
            m_ucBoardRevision = 0;
            m_ucReserved = 0;
            // Every bit set, so STF_toString lists all 32 labels for a short packet.
            m_ulSelfTestStatus = 0xFFFFFFFF;
            // Logs the full array length, not the length remaining after the offset.
            Log.e(TAG, "Bad packet length: " + packet.length);
        }
    }

    /**
     * Returns the label plus a comma separator when any bit of the mask is set, otherwise an empty
     * string.
     */
    private String statusTest(int status, int test, String szDescr) {
        return (status & test) != 0 ? szDescr + ", " : "";
    }

    /**
     * After a short packet this returns -1, the int value of 0xFFFFFFFF.
     */
    public int getSelfTestStatus() { return m_ulSelfTestStatus; }

    /**
     * Works on any status word, not only this packet's; labels come out from bit 0 upward, each
     * followed by ", ", so 0x05 gives "STF_TEST_EEPROM, STF_TEST_ATSHA, " then CRLF, and 0 gives
     * CRLF alone.
     */
    public String STF_toString(int status) {
        return statusTest(status, STF_TEST_EEPROM, "STF_TEST_EEPROM") +
                    statusTest(status, STF_TEST_LMU, "STF_TEST_LMU") +
                    statusTest(status, STF_TEST_ATSHA, "STF_TEST_ATSHA") +
                    statusTest(status, STF_TEST_ACCEL, "STF_TEST_ACCEL") +
                    statusTest(status, STF_TEST_ENCR, "STF_TEST_ENCR") +
                    statusTest(status, STF_TEST_SCTINIT, "STF_TEST_SCTINIT") +
                    statusTest(status, STF_TEST_STARTUP, "STF_TEST_STARTUP") +
                    statusTest(status, STF_TEST_CANBUS, "STF_TEST_CANBUS") +
                    statusTest(status, STF_TEST_SCOM, "STF_TEST_SCOM") +
                    statusTest(status, STF_TEST_SMBUS, "STF_TEST_SMBUS") +
                    statusTest(status, STF_TEST_SETTINGS, "STF_TEST_SETTINGS") +
                    statusTest(status, STF_TEST_BLE, "STF_TEST_BLE") +
                    statusTest(status, STF_TEST_CRC, "STF_TEST_CRC") +
                    statusTest(status, STF_HARDWARE_VERSION, "STF_HARDWARE_VERSION") +
                    statusTest(status, STF_SPI_FLASH, "STF_SPI_FLASH") +
                    statusTest(status, STF_UART_EXPANDER, "STF_UART_EXPANDER") +
                    statusTest(status, STF_HOT_FRAME_CONDITION, "STF_HOT_FRAME_CONDITION") +
                    statusTest(status, STF_TEST_AUXBATT, "STF_TEST_AUXBATT") +
		            statusTest(status, STF_TEST_16V_RAIL, "STF_TEST_16V_RAIL") +
                    statusTest(status, STF_BIT19, "STF_BIT19") +
                    statusTest(status, STF_BIT20, "STF_BIT20") +
                    statusTest(status, STF_BIT21, "STF_BIT21") +
                    statusTest(status, STF_BIT22, "STF_BIT22") +
                    statusTest(status, STF_BIT23, "STF_BIT23") +
                    statusTest(status, STF_BIT24, "STF_BIT24") +
                    statusTest(status, STF_BIT25, "STF_BIT25") +
                    statusTest(status, STF_BIT26, "STF_BIT26") +
                    statusTest(status, STF_BIT27, "STF_BIT27") +
                    statusTest(status, STF_BIT28, "STF_BIT28") +
                    statusTest(status, STF_BIT29, "STF_BIT29") +
		            statusTest(status, STF_BIT30, "STF_BIT30") +
                    statusTest(status, STF_BIT31, "STF_BIT31") + "\r\n";
    }

    @Override
    public String toString() {
        // Each section starts with CRLF, so the report begins with a blank line.
        StringBuffer sb = new StringBuffer();

	    // Firmware version packs major in the top 4 bits of 16; 0x1203 prints 1.2.3.
	    sb.append(String.format("\r\nFirmware version: %d.%d.%d build %d",
                m_usFirmwareVersion >> 12, (m_usFirmwareVersion >> 8) & 0x0F,
			    m_usFirmwareVersion & 0xFF, m_usBuildNumber));

	    // BLE version splits at the byte boundary, so 0x0105 prints 1.5; the Scootloader version
	    // prints as a plain decimal.
	    sb.append(String.format("\r\nBLE version %d.%d, Scootloader v.%d",
                m_usBLEVersion >> 8, m_usBLEVersion & 0xFF, m_usScootloaderVersion));

	    sb.append(String.format("\r\nLog error count %d", m_usLogErrorCount));

	    // The self-test line already ends in CRLF from STF_toString.
	    sb.append("\r\n" + STF_toString(m_ulSelfTestStatus));

        return sb.toString();
    }
}
