/*
 * Decodes one data packet from the scooter into state, reason, connection status, speed, battery,
 * packet count and scooter ID, and renders it as text. The constructor accepts a packet only when
 * its first byte equals its length, it has at least 20 bytes, and its second byte is
 * BLE_CMD_DATAPKT. For an accepted packet it checks the CRC trailer through ScootAES and reads
 * little-endian fields through ScootAdV1's helpers. Any other packet keeps its raw bytes with
 * every field at zero, and toString then prints only the length and a hex dump. stateToString and
 * reasonToString map the state and reason bytes to text using the constant groups.
 */
package com.soldetix.scoot.scootandroidapp;

public class ScootDataPacket_v1 {
    // Scoot server commands.
    public static final byte SCOM_CMD_LOCK = 0x00;
    public static final byte SCOM_CMD_UNLOCK = 0x01;
    public static final byte SCOM_CMD_SEAT = 0x03;
    public static final byte SCOM_CMD_HELMET = 0x04;
    public static final byte SCOM_CMD_NEWKEY = 0x05;
    public static final byte SCOM_CMD_ALMDISB = 0x06;
    public static final byte SCOM_CMD_ALARM = 0x07;
    public static final byte SCOM_CMD_ALARM_OFF = 0x08;
    public static final byte SCOM_CMD_ALARM_ON = 0x09;
    public static final byte SCOM_CMD_FIRMWARE_UPGRADE = 0x0A;      ///< Firmware upgrade command.
    public static final byte SCOM_CMD_BLE_CONSOLE_ENABLE = 0x0b;///< Direct serial communication to/from BLE module.
    public static final byte SCOM_CMD_CONSOLE_MESSAGE = 0x0c;   ///< Scooter console messages.


    /**
     * Same value as ScootAES.BLE_CMD_SPI_IMGDATA, 0x14 in hex.
     */
    public static final int BLE_CMD_SPI_IMGDATA  = 20;
    public static final int BLE_CMD_GET_STATUS = 17; ///< Command to request firmware version and bootloader information.
    public static final int BLE_CMD_SET_DISPLAY_NAME = 5; ///< Set the display name for the Bluetooth advertisement.

    /**
     * Command byte that marks a data packet; the constructor requires it at index 1.
     */
    public static final int BLE_CMD_DATAPKT = 1;
    public static final int BLE_CMD_GET_SW_VER = 2;
    public static final int BLE_CMD_DO_GARAGE_SCAN = 3;
    public static final int BLE_CMD_END_GARAGE_SCAN = 4;
    public static final int BLE_CMD_GARAGE_SCAN_RESULT = 6;
    public static final int BLE_CMD_CONNECTED = 8;
    public static final int BLE_CMD_DISCONNECTED = 9;
    public static final int BLE_CMD_REBOOT = 11;
    public static final int BLE_CMD_DFU = 12;

    public static final int BLE_CMD_OTA_ENB = 13;
    public static final int BLE_CMD_OTA_DISB = 14;
    public static final int BLE_CMD_STATUSPKT = 15;
    public static final int BLE_CMD_GET_NAME = 16;
    public static final int BLE_CMD_REPORT_ERR = 18; ///< Internal to BLE module request to report an error via the error packet.
    public static final int BLE_CMD_START_ADVERTISING = 19; ///< Request to start advertising on the BLE interface.
    public static final int BLE_CMD_LOGMSG = 7;
    public static final int BLE_CMD_LOGMSGVAL = 10;
    public static final int BLE_CMD_ACK = 21; ///< Acknowledge a command.
    public static final int BLE_CMD_NAK = 22; ///< Return a NAK for a command that could not be executed immediately.

    /**
     * Values of the reason byte at offset nVersion+3; reasonToString names 1 to 16 and reports any
     * other value by its number.
     */
    public static final int REASON_UNLOCK_PHONE_CONNECT = 1;
    public static final int REASON_LOCK_PHONE_CONNECT_TIMEOUT = 2;
    public static final int REASON_UNLOCK_WIRED_APP_COMMAND = 3;
    public static final int REASON_LOCK_WIRED_APP_COMMAND = 4;
    public static final int REASON_UNLOCK_SERVER_COMMAND = 5;
    public static final int REASON_LOCK_SERVER_COMMAND = 6;
    public static final int REASON_LOCK_INACTIVE_NO_PHONE_CONNECTED = 7;
    public static final int REASON_NO_REASON = 8;
    public static final int REASON_STARTUP_WDT = 9;
    public static final int REASON_STARTUP_NONE = 10;
    public static final int REASON_RIDER_TIMEOUT = 11;
    public static final int REASON_ENCRYPTED_COMMAND = 12;
    public static final int REASON_LONG_GO_PRESS = 13;
    public static final int REASON_GO_PRESS = 14;
    public static final int REASON_KEY_REMOVAL = 15;
    public static final int REASON_KEY_INSERTION = 16;

    /**
     * Values of the state byte at offset nVersion+2, each small enough to serve as a case label in
     * the byte switch of stateToString.
     */
    public static final int STATE_LOCKED = 0; ///< Matching server state LS_LOCKED. Scooter is locked, all BLE/serial traffic should be ignored in this mode.
    public static final int STATE_RESERVED = 1;
    public static final int STATE_AWAITING_PHONE = 2; ///< Awaiting Do Garage Scan in this mode.
    public static final int STATE_UNLOCKED = 3; ///< Matching server state LS_UNLOCKED.
    public static final int STATE_NEED_SERVICE = 4; ///< Not able to be used, in need of service.
    public static final int STATE_ERROR = 5; ///< Firmware was unable to execute a state change, will support a retry operation.
    public static final int STATE_KEY_UNLOCK_OR_RELAY_FAIL = 6; ///< Should never be in this state in lock control.
    public static final int STATE_STARTUP = 7; ///< Initial scan for presence of hardware required for Scoot operation.
    public static final int STATE_UNLOCKED_PRE_FWD_ENB = 8; ///< Scooter unlocked but front wheel drive not yet enabled.
    public static final int STATE_UNLOCKED_BY_KEY = 9; ///< Scooter unlocked via key rather than over wireless connection.
    public static final int STATE_KEY_DETECT_OR_RELAY_FAIL_NO_KEY_ALLOWED = 0x0A;
    public static final int STATE_STARTING_UP = 0x0B; ///< State used while Scooter is just starting up, prior to handshake with server or lock.
    public static final int STATE_SHUTTING_DOWN = 0x0C; ///< State used when scooter is going into sleep mode.

    private static final String TAG = ScootDataPacket_v1.class.getSimpleName();
    private final byte[] m_data;
    private final byte m_ucState;
    private final byte m_ucReason;
    private final int m_usConnectionStatus;
    private final short m_usSpeed;
    private final short m_usBattery_cV;   //< Battery voltage in centivolts.
    private final int m_nPacketCount;
    private final int m_dwScooterID;
    private final short m_nChecksum;
    private final double m_fBattery_V;   //< Battery voltage in volts.

    /**
     * Stays false unless the constructor's header test passes; toString uses it to choose between
     * the decoded text and the invalid-packet text.
     */
    private boolean m_bValid = false;
    /**
     * Result of the CRC check; it does not affect m_bValid, so a packet with a bad CRC still
     * decodes.
     */
    private boolean m_bCRC_OK = false;

    ScootDataPacket_v1(byte[] packet, int nVersion) {
        // packet[0] is a signed byte, so only lengths 20 to 127 can match; an empty array throws
        // ArrayIndexOutOfBoundsException because packet[0] is read first.
        if(packet.length == packet[0] && packet.length > 19 && packet[1] == BLE_CMD_DATAPKT) {
            m_bValid = true;
            m_bCRC_OK = ScootAES.CheckScootPacketCRC(packet);
            m_data = packet;
            // nVersion shifts every field offset; the last byte read is nVersion+19, so the packet
            // needs at least nVersion+20 bytes or the reads throw.
            int nIdx = nVersion;
            m_ucState = packet[nIdx + 2];
            m_ucReason = packet[nIdx + 3];
            // Two-byte fields are read low byte first as signed shorts; stored in an int, as here
            // and in the packet count, they are sign-extended, so raw values 0x8000 to 0xFFFF come
            // out negative.
            m_usConnectionStatus = ScootAdV1.getShortFromBytes(packet[nIdx + 4], packet[nIdx + 5]);
            m_usSpeed = ScootAdV1.getShortFromBytes(packet[nIdx + 6], packet[nIdx + 7]);
            m_usBattery_cV = ScootAdV1.getShortFromBytes(packet[nIdx + 8], packet[nIdx + 9]);
            m_nPacketCount = ScootAdV1.getShortFromBytes(packet[nIdx + 10], packet[nIdx + 11]);
            // Four-byte ID at offsets 12 to 15, low byte first; offsets 16 and 17 are not read.
            m_dwScooterID = ScootAdV1.getIntFromBytes(packet, nIdx + 12);
            // Read from offsets 18 and 19; for a 20-byte packet with nVersion 0 these are the same
            // two bytes that CheckScootPacketCRC treats as the trailer.
            m_nChecksum = ScootAdV1.getShortFromBytes(packet[nIdx + 18], packet[nIdx + 19]);
            // Centivolts to volts: bytes E2 04 at offsets 8 and 9 give 1250, so 12.5 V.
            m_fBattery_V = m_usBattery_cV / 100.0;
        }
        else {
            // The fields are final, so this branch must assign each one; keeping the packet lets
            // toString still report its length and hex.
            m_data = packet;
            m_ucState = 0;
            m_ucReason = 0;
            m_usConnectionStatus = 0;
            m_usSpeed = 0;
            m_usBattery_cV = 0;
            m_nPacketCount = 0;
            m_nChecksum = 0;
            m_dwScooterID = 0;
            m_fBattery_V = 0;

        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        if(m_bValid)
        {
            // %d formats the ID as a signed int, so an ID with its top bit set prints as negative.
            str.append(String.format("Scoot %d in state ", m_dwScooterID));
            str.append(stateToString());
            str.append(" due to " + reasonToString());

            // Speed is printed as its raw stored value, labelled mph.
            str.append("\r\nSpeed " + m_usSpeed);
            str.append(" mph. ");
            // Volts use default double-to-string conversion, e.g. 12.5V, not the fixed two
            // decimals ScootAdV1 prints.
            str.append("Battery: " + m_fBattery_V + "V. ");
            str.append("\r\nPackets: ");
            str.append(m_nPacketCount);
        }
        else
        {
            str.append("Invalid packet of length ");
            str.append(m_data.length);
        }
        // The hex dump is added for valid and invalid packets alike, one "XX " group per byte.
        str.append("\r\nRaw data:");
        str.append(ScootAdV1.bytesToHex(m_data));

        return str.toString();
    }

    String stateToString() {
        StringBuilder state = new StringBuilder();
        // Switch on the signed state byte; any value not listed, including bytes above 0x7F seen
        // as negative, gives plain "Unknown" without the number.
        switch (m_ucState) {
            case STATE_LOCKED:
                state.append("Locked");
                break;
            case STATE_RESERVED:
                state.append("Reserved");
                break;
            case STATE_AWAITING_PHONE:
                state.append("Awaiting phone");
                break;
            case STATE_UNLOCKED:
                state.append("Unlocked");
                break;
            case STATE_NEED_SERVICE:
                state.append("Needs service");
                break;
            case STATE_ERROR:
                state.append("Error");
                break;
            case STATE_KEY_UNLOCK_OR_RELAY_FAIL:
                state.append("Key unlock or relay fail");
                break;
            case STATE_STARTUP:
                state.append("Startup");
                break;
            case STATE_UNLOCKED_PRE_FWD_ENB:
                state.append("Unlocked pre-fwd-enb");
                break;
            case STATE_UNLOCKED_BY_KEY:
                state.append("Unlocked by key");
                break;
            case STATE_KEY_DETECT_OR_RELAY_FAIL_NO_KEY_ALLOWED:
                state.append("Key detect or relay fail no key allowed");
                break;
            case STATE_STARTING_UP:
                state.append("Starting up");
                break;
            case STATE_SHUTTING_DOWN:
                state.append("Shutting down");
                break;
            default:
                state.append("Unknown");
                break;
        }
        return state.toString();
    }

    String reasonToString() {
        StringBuilder szReason = new StringBuilder();
        // No reason code uses 0, so a zero reason byte prints "Unknown reason (0)"; bytes above
        // 0x7F print as negative, e.g. 0xFF as -1.
        switch (m_ucReason) {
            case REASON_UNLOCK_PHONE_CONNECT:
                szReason.append("UNLOCK_PHONE_CONNECT");
                break;
            case REASON_LOCK_PHONE_CONNECT_TIMEOUT:
                szReason.append("LOCK_PHONE_CONNECT_TIMEOUT");
                break;
            case REASON_UNLOCK_WIRED_APP_COMMAND:
                szReason.append("UNLOCK_WIRED_APP_COMMAND");
                break;
            case REASON_LOCK_WIRED_APP_COMMAND:
                szReason.append("LOCK_WIRED_APP_COMMAND");
                break;
            case REASON_UNLOCK_SERVER_COMMAND:
                szReason.append("UNLOCK_SERVER_COMMAND");
                break;
            case REASON_LOCK_SERVER_COMMAND:
                szReason.append("LOCK_SERVER_COMMAND");
                break;
            case REASON_LOCK_INACTIVE_NO_PHONE_CONNECTED:
                szReason.append("LOCK_INACTIVE_NO_PHONE_CONNECTED");
                break;
            case REASON_NO_REASON:
                szReason.append("NO_REASON");
                break;
            case REASON_STARTUP_WDT:
                szReason.append("STARTUP_WDT");
                break;
            case REASON_STARTUP_NONE:
                szReason.append("STARTUP_NONE");
                break;
            case REASON_RIDER_TIMEOUT:
                szReason.append("RIDER_TIMEOUT");
                break;
            case REASON_ENCRYPTED_COMMAND:
                szReason.append("ENCRYPTED_COMMAND");
                break;
            case REASON_LONG_GO_PRESS:
                szReason.append("LONG_GO_PRESS");
                break;
            case REASON_GO_PRESS:
                szReason.append("GO_PRESS");
                break;
            case REASON_KEY_REMOVAL:
                szReason.append("KEY_REMOVAL");
                break;
            case REASON_KEY_INSERTION:
                szReason.append("KEY_INSERTION");
                break;
            default:
                szReason.append("Unknown reason (" + m_ucReason + ")");
                break;
        }
        return szReason.toString();
    }
};
