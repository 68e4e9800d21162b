/*
 * Holds one device command as a byte buffer and names the command numbers used in it.
 * KvaserChannel obtains instances from its interface's createCommand, writes payload fields in
 * order through getCmdBuffer, then sends the command, sometimes waiting for the reply number given
 * as a second argument. Subclasses decide the command number, transaction id and length, which the
 * abstract getters expose. The buffer is set to little-endian order both when an instance is built
 * and when its view is duplicated.
 */
package com.elvanex.canworks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>This is the generic base class to represent the USB layer buffer used by
 * KvaserDriver</p>
 *
 */
abstract public class KvaserCommand {
	/**
	 * Following code from Kvaser API is not implemented here<br>
	<li>CMD_ACKNOWLEDGE REQ
	<li>CMD_STATUS_RESP
	<li>CMD_GET_CAPABILITIES_REQ
	<li>CMD_GET_CAPABILITIES_RESP
	<li>CMD_GET_Hw_INFO
	<li>CMD_MEMO_ALLOC_TRANSACTION
	<li>CMD_MEMO_ALLOC_TRANSACTION_RESP
	<li>CMD_ABORT_TRANSACTION
	<li>CMD_MEMO_CLEAR_HISTORY_REQ
	<li>CMD_MEMO_CLEAR_HISTORY_RESP
	<li>CMD_GPMACRO_UPLOAD_REQ
	<li>CMD_GPMACRO_UPLOAD_RESP
	<li>CMD_GPMACRO_ACTION_REQ
	<li>CMD_GPMACRO_ACTION_RESP
	<li>CMD_FLEXRAY_SEND
	<li>CMD_TUNNEL_LOCAL_DATA
	<li>CMD_TUNNEL_LOCAL_SET_TCP_PARAMS
	<li>CMD_DRIVER_CHANNEL    
	<li>CMD_AUTO_PASSWORD
	<li>CMD_AS_PACKET    
	<li>CMD_SET_EXT_KEY
	<li>CMD_RESET_CHIP_RESP
	<li>CMD_RESET_CARD_RESP
	<li>CMD_TX_ACKNOWLEDGE_V6    
	<li>CMD_GET_MEMO_LICENSE_REQ
	<li>CMD_GET_MEMO_LICENSE_RESP
	<li>CMD_GET_MEMO_STRUCT_LIMIT    
	 * */
    
	public static final int CMD_RX_STD_MESSAGE	= 12;
	public static final int CMD_RX_EXT_MESSAGE	= 14;
	public static final int CMD_TX_STD_MESSAGE	= 13;
	public static final int CMD_TX_EXT_MESSAGE	= 15;
	/**
	 * Both setBitrate overloads build this with length 10 and write an int bitrate followed by
	 * tseg1, tseg2, sjw and a fixed byte 1.
	 */
	public static final int CMD_SET_BUSPARAMS_REQ	= 16;
	/**
	 * Has the same value, 85, as CMD_MEMO_SET_RTC_RESP, so a reply matched on the number alone is
	 * the same for both names; setBitrate waits for it only on a KvaserHydraInterface.
	 */
	public static final int CMD_SET_BUSPARAMS_RESP	= 85;
	public static final int CMD_GET_BUSPARAMS_REQ	= 17;
	public static final int CMD_GET_BUSPARAMS_RESP	= 18;
	public static final int CMD_GET_CHIP_STATE_REQ	= 19;
	/**
	 * The reply that readStatus and busOff wait for; busOn passes the literal 20, which is this
	 * same number.
	 */
	public static final int CMD_CHIP_STATE_EVENT	= 20;
	public static final int CMD_SET_DRIVERMODE_REQ	= 21;
	public static final int CMD_GET_DRIVERMODE_REQ	= 22;
	public static final int CMD_GET_DRIVERMODE_RESP	= 23;
	public static final int CMD_RESET_CHIP_REQ	= 24;
	public static final int CMD_RESET_CARD_REQ	= 25;
	/**
	 * busOn sends this first for its own channel and then for channel 1, failing only if the first
	 * gets no reply.
	 */
	public static final int CMD_START_CHIP_REQ	= 26;
	public static final int CMD_START_CHIP_RESP = 27;
	public static final int CMD_STOP_CHIP_REQ		= 28;
	public static final int CMD_STOP_CHIP_RESP		= 29;
	public static final int CMD_READ_CLOCK_REQ		= 30;
	public static final int CMD_READ_CLOCK_RESP		= 31;
	public static final int CMD_GET_CARD_INFO_2		= 32;
	public static final int CMD_TX_CAN_MESSAGE		= 33;
	public static final int CMD_GET_CARD_INFO_REQ	= 34;
	public static final int CMD_GET_CARD_INFO_RESP  = 35;
	public static final int CMD_GET_INTERFACE_INFO_REQ = 36;
	public static final int CMD_GET_INTERFACE_INFO_RESP = 37;
	public static final int CMD_GET_SOFTWARE_INFO_REQ  = 38;
	public static final int CMD_GET_SOFTWARE_INFO_RESP = 39;
	public static final int CMD_GET_BUSLOAD_REQ = 40;
	public static final int CMD_GET_BUSLOAD_RESP    =41;
	public static final int CMD_RESET_STATISTICS = 42;
	public static final int CMD_CHECK_LICENSE_REQ = 43;
	public static final int CMD_CHECK_LICENSE_RESP = 44;
	public static final int CMD_ERROR_EVENT        = 45;
	/**
	 * flushTxQueue builds this with length 6, writes two zero bytes and a zero short, and sends it
	 * without waiting for a reply.
	 */
	public static final int CMD_FLUSH_QUEUE        = 48;
	public static final int CMD_RESET_ERROR_COUNTER = 49;
	public static final int CMD_TX_ACKNOWLEDGE     = 50;
	public static final int CMD_CAN_ERROR_EVENT    = 51;
	public static final int CMD_MEMO_WRITE_SECTOR_REQ = 52;
	public static final int CMD_MEMO_WRITE_SECTOR_RESP = 53;
	public static final int CMD_MEMO_ERASE_SECTOR_REQ = 54;
	public static final int CMD_MEMO_WRITE_CONFIG_REQ = 55;
	public static final int CMD_MEMO_WRITE_CONFIG_RESP = 56;
	public static final int CMD_MEMO_READ_CONFIG_REQ   = 57;
	public static final int CMD_MEMO_READ_CONFIG_RESP  = 58;
	public static final int CMD_MEMO_ERASE_SECTOR_RESP = 59;
	public static final int CMD_TX_REQUEST             = 60;
	public static final int CMD_SET_HEARTBEAT_RATE_REQ = 61;
	public static final int CMD_HEARTBEAT_RESP         = 62;
	public static final int CMD_SET_AUTO_TX_BUFFER     = 63;
	public static final int CMD_MEMO_GET_FILESYSTEM_INFO_STRUCT_REQ = 64;
	public static final int CMD_MEMO_GET_FILESYSTEM_INFO_STRUCT_RESP = 65;
	public static final int CMD_MEMO_GET_DISK_INFO_STRUCT_REQ = 66;
	public static final int CMD_MEMO_GET_DISK_INFO_STRUCT_RESP = 67;
	public static final int CMD_MEMO_GET_DISK_HW_INFO_STRUCT_REQ = 68;
	public static final int CMD_MEMO_GET_DISK_HW_INFO_STRUCT_RESP = 69;
	public static final int CMD_MEMO_FORMAT_DISK_REQ   = 70;
	public static final int CMD_MEMO_FORMAT_DISK_RESP  = 71;
	public static final int CMD_AUTO_TX_BUFFER_REQ     = 72;
	public static final int CMD_AUTO_TX_BUFFER_RESP    = 73;
	public static final int CMD_SET_TRANSCEIVER_MODE_REQ = 74;
	public static final int CMD_TREF_SOFNR             = 75;
	public static final int CMD_SOFTSYNC_ONOFF         = 76;
	public static final int CMD_USB_THROTTLE           = 77; 
	public static final int CMD_SOUND                  = 78;
	public static final int CMD_SELF_TEST_REQ          = 80;
	public static final int CMD_SELF_TEST_RESP         = 81;
	public static final int CMD_MEMO_GET_RTC_REQ       = 82;
	public static final int CMD_MEMO_GET_RTC_RESP      = 83;
	public static final int CMD_MEMO_SET_RTC_REQ       = 84;
	public static final int CMD_MEMO_SET_RTC_RESP      = 85;
	public static final int CMD_SET_IO_PORTS_REQ       = 86;
	public static final int CMD_GET_IO_PORTS_REQ       = 87;
	public static final int CMD_GET_IO_PORTS_RESP      = 88;
	public static final int CMD_MEMO_READ_SECTOR_REQ   = 89;
	public static final int CMD_MEMO_READ_SECTOR_RESP  = 90;
	public static final int CMD_GET_TRANSCEIVER_INFO_REQ = 97;
	public static final int CMD_GET_TRANSCEIVER_INFO_RESP = 98;
	public static final int CMD_MEMO_CONFIG_MODE_REQ   = 99;
	public static final int CMD_MEMO_CONFIG_MODE_RESP  = 100;
	public static final int CMD_LED_ACTION_REQ         = 101;
	public static final int CMD_LED_ACTION_RESP        = 102;
	public static final int CMD_INTERNAL_DUMMY         = 103;
	public static final int CMD_READ_USER_PARAMETER    = 104;
	/**
	 * Has the same value, 104, as CMD_READ_USER_PARAMETER, so these two names cannot be told apart
	 * by number.
	 */
	public static final int CMD_MEMO_REINIT_DISK_REQ   = 104;
	public static final int CMD_MEMO_CPLD_PRG          = 105;
	public static final int CMD_LOG_MESSAGE            = 106;
	public static final int CMD_LOG_TRIG               = 107;
	public static final int CMD_LOG_RTC_TIME           = 108;
	public static final int CMD_MAP_CHANNEL_REQ        = 200;
	public static final int CMD_MAP_CHANNEL_RESP       = 201;
	public static final int CMD_GET_SOFTWARE_DETAILS_REQ = 202;
	public static final int CMD_GET_SOFTWARE_DETAILS_RESP = 203;
	/**
	 * Has the same value, 65, as CMD_MEMO_GET_FILESYSTEM_INFO_STRUCT_RESP.
	 */
	public static final int CMD_TCP_KEEPALIVE          = 65;
	public static final int CMD_EXTENDED               = 255;
	
	/**
	 * Callers fill this with relative puts, so each put advances the shared position and fields
	 * land in the order they are written.
	 */
	protected ByteBuffer cmd_buffer;
	

	protected KvaserCommand( ByteBuffer aBuffer ) {
		cmd_buffer 	= aBuffer;
		// With little-endian order, putInt(500000) writes 0x0007A120 as the bytes 20 A1 07 00,
		// lowest byte first.
		cmd_buffer.order( ByteOrder.LITTLE_ENDIAN );
	}
	
	/** Returns a ByteBuffer of the entire command. */
	ByteBuffer getCmdBuffer() {
		// Gives back the buffer itself rather than a copy, so writes made through it by
		// KvaserChannel move this command's position.
		return cmd_buffer;
	}

	/** Duplicates ByteBuffer and assigns local reference
	 * Please note the actual byte storage is re-used */
	void duplicateBuffer() {
		// The duplicate shares the bytes but has its own position, limit and mark, so later reads
		// or writes through it leave any other holder of the old view where it was.
		cmd_buffer = cmd_buffer.duplicate();
		// ByteBuffer.duplicate returns a big-endian buffer, so without this line multi-byte fields
		// would be read or written in the wrong byte order.
		cmd_buffer.order( ByteOrder.LITTLE_ENDIAN );
	}
	
	/** Retrieves Kvaser Command number */
	abstract int getCommandNo();
	
	/** Retrieves Kvaser Command Transaction ID */
	abstract int getTransactionId();

	/** Retrieves the length of the command in bytes */
	abstract int getCommandLen();
}
