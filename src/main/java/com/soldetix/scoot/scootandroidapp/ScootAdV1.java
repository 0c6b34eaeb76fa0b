/*
 * Holds a raw packet with battery, lock status and lock flag fields, and renders them as text. Its
 * static helpers, shared with ScootAES and ScootDataPacket_v1, read little-endian integers from
 * packet bytes and dump byte arrays as spaced hex.
 */
package com.soldetix.scoot.scootandroidapp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
* ==============================================
* ~~~~~~~~~~ AD Packet Definitions ~~~~~~~~~~
 */
public class ScootAdV1
{
    public static final double TEMP_RESOLUTION_C = 0.1; // Degrees C per LSB for temperature packet.
    public static final double ACCEL_RESOLUTION_G = 0.000063;   // G per LSB for accelerometer.

    /**
     * Flag values are single bits of the lock flags byte, so several can be set at once;
     * flagsToString tests each one with a mask.
     */
    public static final byte FLAG_STALL = 0x01;
    public static final byte FLAG_ALARM_BUMP = 0x02;
    public static final byte FLAG_ALARM_TEMP = 0x04;
    public static final byte FLAG_ALARM_ALERT = 0x08;
    public static final byte FLAG_ALARM_TIP = 0x10;
    public static final byte FLAG_CHARGING = 0x20;
    public static final byte FLAG_CHARGED = 0x40;

    /**
     * Status values are whole values of the status byte, unlike the flags, so only one applies at
     * a time.
     */
    public static final byte LOCK_STARTUP = 0x00;
    public static final byte LOCK_CLOSING = 0x01;
    public static final byte LOCK_OPENING = 0x02;
    public static final byte LOCK_CLOSED  = 0x03;
    public static final byte LOCK_OPEN    = 0x04;
    public static final byte LOCK_ERROR   = 0x05;
    public static final byte LOCK_STALLED = 0x06;

    private final double m_batt_V;
    private final byte m_nLockStatus;
    private final byte m_nLockFlags;
    private final int m_nLockMode;
    private final byte[] mData;
    private final short m_nAccel_X, m_nAccel_Y, m_nAccel_Z;


    ScootAdV1(byte[] packet, int nVersion) {
        mData = packet;
        m_batt_V = 0;
        m_nLockStatus = 0;
        m_nLockFlags = 0;
        m_nLockMode = 0;
        m_nAccel_X = m_nAccel_Y = m_nAccel_Z = 0;
    }

    /**
     * Reads bytes idx to idx+3 with the first byte least significant, so 01 02 03 04 gives
     * 0x04030201; idx+3 must lie inside the array. getInt(0) reads from the start because the puts
     * left the position at the end.
     */
    public static int getIntFromBytes(byte[] bytes, int idx) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bytes[idx]);
        bb.put(bytes[idx + 1]);
        bb.put(bytes[idx + 2]);
        bb.put(bytes[idx + 3]);
        return bb.getInt(0);
    }

    /**
     * The result is signed: FF 7F gives 0x7FFF but FF FF gives -1, so callers that want 0..65535
     * mask it with 0xFFFF.
     */
    public static short getShortFromBytes(byte lo, byte hi) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(lo);
        bb.put(hi);
        return bb.getShort(0);
    }

    private String flagsToString() {
        // Flag texts are appended back to back with no separator; with no flag set the result is
        // an empty string.
        StringBuilder szFlags = new StringBuilder();
        if((m_nLockFlags & FLAG_ALARM_BUMP) != 0)
            szFlags.append("Bump Alarm.");
        if((m_nLockFlags & FLAG_ALARM_TEMP) != 0)
            szFlags.append("Temp Alarm.");
        if((m_nLockFlags & FLAG_ALARM_TIP) != 0)
            szFlags.append("Tip Alarm.");
        if((m_nLockFlags & FLAG_ALARM_ALERT) != 0)
            szFlags.append("Alert state.");
        if((m_nLockFlags & FLAG_CHARGING) != 0)
            szFlags.append("Charging.");
        if((m_nLockFlags & FLAG_CHARGED) != 0)
            szFlags.append("Charged.");

        return szFlags.toString();
    }

    private String statusToString() {
        String szStatus = "Unknown";
        switch(m_nLockStatus) {
            case LOCK_CLOSED: szStatus = "Closed"; break;
            case LOCK_ERROR: szStatus = "Error"; break;
            case LOCK_CLOSING: szStatus = "Closing"; break;
            case LOCK_OPEN: szStatus = "Open"; break;
            case LOCK_OPENING: szStatus = "Opening"; break;
            case LOCK_STALLED: szStatus = "Stalled"; break;
            case LOCK_STARTUP: szStatus = "Startup"; break;
            // Values outside the list keep their number in the text, e.g. 7 gives "Unknown lock
            // status 7.".
            default: szStatus = String.format("Unknown lock status %d.", m_nLockStatus);break;
        }
        return szStatus;
    }

    @Override
    public String toString() {
        return String.format("Batt %.2fV\r\nStatus:%s (0x%02x) \r\nFlags:%s (0x%02x)", m_batt_V, statusToString(), m_nLockStatus, flagsToString(), m_nLockFlags)
                + String.format("\r\nRaw: ") + bytesToHex(mData);
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits plus a space, so 0x0A, 0xFF gives "0A FF " with a
     * trailing space; null returns a placeholder instead of throwing.
     */
    public static String bytesToHex(byte[] bytes) {
        String szRet = "[Null byte array]";
        if(bytes != null) {
            char[] hexChars = new char[bytes.length * 3];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking to 0..255 keeps bytes at or above 0x80 from producing a negative table
                // index.
                int v = bytes[j] & 0xFF;
                hexChars[j * 3] = hexArray[v >>> 4];
                hexChars[j * 3 + 1] = hexArray[v & 0x0F];
                hexChars[j * 3 + 2] = 0x20;
            }
            szRet = new String(hexChars);
        }
        return szRet;
    }

}
