/*
 * Checks ScootAES and the two packet parsers on plain byte arrays, with no device or page
 * involved. Command packets are built, checksummed and enciphered, then a data packet and a status
 * packet are decoded and their text checked.
 */
package com.soldetix.scoot.scootandroidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric only for android.util.Log, which the codec logs to.
@RunWith(RobolectricTestRunner.class)
public class ScootCodecTest {

    @Test
    public void commandPacketsCarryTheirFieldsAndACrcThatCatchesAFlippedByte() {
        ScootAES aes = new ScootAES();
        assertTrue(aes.TestAES());
        // The checksum of the ASCII text "123456789" is fixed at 12739.
        assertEquals(12739, ScootAES.CRC16_Scoot("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] first = aes.CreateCommandPacket(ScootAES.SCT_PKT_SCOOT_CMD, 0x1234);
        byte[] second = aes.CreateCommandPacket(ScootAES.SCT_PKT_SCOOT_CMD, 0x1234);
        // Length 16, byte 5, then 0x1234 low byte first as 0x34, 0x12, then 1; the second packet
        // from the same instance carries 2 there.
        assertArrayEquals(new byte[] { 16, 5, 0x34, 0x12, 1, 0 }, Arrays.copyOf(first, 6));
        assertEquals(2, second[4]);
        assertTrue(ScootAES.CheckScootPacketCRC(first));
        // Flipping one bit of one byte must make the checksum fail.
        first[2] ^= 1;
        assertFalse(ScootAES.CheckScootPacketCRC(first));
    }

    @Test
    public void encryptionTakesOneWholeBlock() {
        ScootAES aes = new ScootAES();
        byte[] packet = aes.CreateCommandPacket(ScootDataPacket_v1.SCOM_CMD_UNLOCK, 0);

        byte[] block = aes.EncryptPacket(packet);
        assertEquals(16, block.length);
        assertFalse(Arrays.equals(packet, block));
        // A 15-byte input is not a whole block, so EncryptPacket gives null.
        assertNull(aes.EncryptPacket(new byte[15]));
    }

    @Test
    public void aDataPacketNamesItsFieldsAndAnInvalidOneSaysSoEvenAfterAValidOne() {
        byte[] packet = { 20, 1, 3, 1, 1, 0, 15, 0, (byte) 0xC0, 0x12, 0x01, 0x02, 42, 0, 0, 0, 0, 0, 0, 0 };

        assertTrue(new ScootDataPacket_v1(packet, 0).toString().startsWith(
                "Scoot 42 in state Unlocked due to UNLOCK_PHONE_CONNECT\r\nSpeed 15 mph. Battery: 48.0V. \r\nPackets: 513\r\nRaw data:14 01 03 "));
        // A 5-byte packet is reported as invalid with its raw bytes, even after the valid one
        // above was decoded.
        assertEquals("Invalid packet of length 5\r\nRaw data:05 01 00 00 00 ", new ScootDataPacket_v1(new byte[] { 5, 1, 0, 0, 0 }, 0).toString());
    }

    @Test
    public void aStatusPacketPrintsItsVersionsAndTheSetSelfTestBits() {
        // firmware 0x1203, log errors 2, Scootloader 7, BLE 0x0105, build 99, self-test EEPROM and ACCEL
        byte[] packet = { 20, 15, 0x03, 0x12, 2, 0, 7, 0, 5, 1, 99, 0, 0, 0, 0x09, 0, 0, 0, 0, 0 };

        assertEquals("\r\nFirmware version: 1.2.3 build 99\r\nBLE version 1.5, Scootloader v.7\r\nLog error count 2"
                + "\r\nSTF_TEST_EEPROM, STF_TEST_ACCEL, \r\n", new ScootStatusPacket_v1(packet, 0).toString());
    }

    @Test
    public void aStatusPacketWithoutRoomFromItsOffsetReadsEveryFlagAsSet() {
        // Too short from offset 0 or 4, the self-test word comes back with all 32 bits set.
        assertEquals(0xFFFFFFFF, new ScootStatusPacket_v1(new byte[10], 0).getSelfTestStatus());
        assertEquals(0xFFFFFFFF, new ScootStatusPacket_v1(new byte[20], 4).getSelfTestStatus());
    }
}
