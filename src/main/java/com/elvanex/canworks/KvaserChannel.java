package com.elvanex.canworks;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Represents a single CAN Channel (Port)<br>
 * Handles states of the CAN controller.
 *
 */
public class KvaserChannel {

	private static final String TAG = "kvChannel";

	public static final int OPEN_NORMAL		= 0x0001;
	public static final int OPEN_EXCLUSIVE	= 0x0008;

	public static final int DRIVERMODE_NORMAL		= 1;
	public static final int DRIVERMODE_SILENT		= 2;	// Don't send ack bits
	public static final int DRIVERMODE_SELFRECEPTION= 3;
	public static final int DRIVERMODE_OFF			= 4;	// Go bus off

	// status flags returned by readStatus()
	public static final int STAT_TX_PENDING		= 0x0010;
	public static final int STAT_RX_PENDING		= 0x0020;
	/**
	 * STAT_* values are bit masks that readStatus() ORs together. Their bit positions differ from
	 * CHIPSTAT_* below: bus off is 0x02 here but 0x01 there.
	 */
	public static final int STAT_ERROR_PASSIVE	= 0x0001;
	public static final int STAT_BUS_OFF		= 0x0002;
	/**
	 * -1 has every bit set, so it matches every mask above and has to be tested by equality.
	 */
	public static final int STAT_ERROR_INVALID	= -1;

	public static final int STAT_ERROR_ACTIVE 	= 0x0008;
	public static final int STAT_RXERR			= 0x0100;
	public static final int STAT_TXERR			= 0x0080;
	public static final int STAT_HW_OVERRUN		= 0x0200;
	public static final int STAT_SW_OVERRUN		= 0x0400;
	public static final int STAT_TX_OVERRUN		= 0x0800;

	// chip states
	protected static final int CHIPSTAT_BUSOFF			= 0x01;
	protected static final int CHIPSTAT_ERROR_PASSIVE	= 0x02;
	protected static final int CHIPSTAT_ERROR_ACTIVE	= 0x08;

	protected static final int M16C_BUS_RESET		= 0x01;
	protected static final int M16C_BUS_ERROR		= 0x10;
	protected static final int M16C_BUS_PASSIVE		= 0x20;
	protected static final int M16C_BUS_OFF			= 0x40;

	/** Serial number of the device */
	protected long serial_number = 0;
	protected KvaserInterface kv_interface = null;
	/** Logical CAN channel number w/i the device */
	protected int channel_index = 0;

	protected int bitrate;

	private CopyOnWriteArrayList<CANListener> can_listener_list = new CopyOnWriteArrayList<CANListener>();

	private boolean bus_on = false;	// is the bus on?
	private int state = STAT_ERROR_INVALID;
	private int txerr = 0;
	private int rxerr = 0;
	private int overrun = 0;

	/** driver mode- normal, silent etc. */
	private int driver_mode;

	/** number of currently open objects, initially closed */
	private int open_ref_count = 0;
	/** set when the first open handle was opened with OPEN_EXCLUSIVE */
	private boolean open_exclusive = false;

	private Object application_object = null;


	public KvaserChannel( KvaserInterface _kv_interface, int channel_no ) {
		kv_interface = _kv_interface;
		channel_index = channel_no;
	}

	public String toString() {
		if ( kv_interface == null )
			return "channel " + channel_index;
		else
			return "channel " + kv_interface.getInterfaceName() + " " + channel_index;
	}

	public KvaserInterface getInterface() {
		return kv_interface;
	}

	/** Must be called before using any of the I/O methods.
	 * @param flags specify channel open flags (OPEN_NORMAL, OPEN_EXCLUSIVE)
	 * @throws KvaserDriverException if the flags are invalid or the channel is already open with OPEN_EXCLUSIVE
	 * @see #close */
	synchronized public void open( int flags )
			throws IOException, KvaserDriverException {
		// Exclusive opening is refused as soon as any handle is open, and any opening while an
		// exclusive handle is open.
		if ( open_ref_count > 0 && ( ( flags & OPEN_EXCLUSIVE )!=0 || open_exclusive ) )
			throw new KvaserDriverException(KvaserDriverException.ERROR_EXCLUSIVE,
					"CAN Channel already open OPEN_EXCLUSIVE flag is set");
		// Exactly one of OPEN_NORMAL and OPEN_EXCLUSIVE must be set. Other bits are not checked.
		if ( ( flags & OPEN_EXCLUSIVE )==0 && ( flags & OPEN_NORMAL)==0 )
			throw new KvaserDriverException(KvaserDriverException.ERROR_INVPARAM,
					"OPEN_EXLUSIVE or OPEN_NORMAL flag must be set");
		if ( ( flags & OPEN_EXCLUSIVE )!=0 && ( flags & OPEN_NORMAL)!=0 )
			throw new KvaserDriverException(KvaserDriverException.ERROR_INVPARAM,
					"both OPEN_EXLUSIVE and OPEN_NORMAL flag is set");

		Log.i(TAG, "open command" );
		// Each successful open calls openDevice once, and close() balances it with one closeDevice
		// per handle.
		kv_interface.openDevice();
		// The count grows only after openDevice returned, so a failing openDevice leaves the
		// channel closed.
		open_ref_count++;

		// Only the first handle resets overrun and state. Further opens keep the current status.
		if ( open_ref_count==1 ) {
			open_exclusive = ( flags & OPEN_EXCLUSIVE )!=0;
			setOverrun(0);
			setState( STAT_ERROR_INVALID );
		}
	}


	/** <p>Can be called by multiple objects, reference counted internally</p>
	 * @throws KvaserDriverException if called with no open handle
	 */
	synchronized public void close() throws IOException, KvaserDriverException {
		Log.i(TAG, "close command" );
		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		// Listeners stay registered until the last handle closes. Then all are dropped, including
		// those registered by other openers.
		open_ref_count--;
		if ( open_ref_count==0 )
			can_listener_list.clear();
		kv_interface.closeDevice();
	}

	/** Retrieves current driver mode - signal type presented to the bus
	 * @see #setDriverMode */
	public int getDriverMode() {
		return driver_mode;
	}

	public boolean isBusOn() {
		return bus_on;
	}

	/** Returns true if at least a single open handle is still around */
	synchronized public boolean isOpen() {
		return open_ref_count>0;
	}

	/** Returns true if current interface is plugged in */
	public boolean isPluggedIn() {
		if ( kv_interface!=null )
			return kv_interface.isPluggedIn();
		return false;
	}


	public void registerCANListener( CANListener listener ) {

		// A listener already in the list (by equals) is not added again, so it gets each frame
		// once.
		if ( can_listener_list.contains( listener ) )
			return;

		can_listener_list.add( listener );
	}


	public void unregisterCANListener( CANListener listener ) {
		can_listener_list.remove( listener );
	}


	/** Retrieves channel number
	 * @return channel number starting from 0
	 */
	public int getChannelIndex() {
		return channel_index;
	}


	/**
	 * Flush all pending TX messages.
	 * @throws KvaserDriverException
	 */
	synchronized public void flushTxQueue() throws KvaserDriverException {
		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		Log.i(TAG, "flush queue command" );
		// The payload is two zero bytes and a zero 16-bit word.
		KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_FLUSH_QUEUE, channel_index, 6 );
        ByteBuffer cmdbuf = cmd.getCmdBuffer();
        cmdbuf.put((byte)0);
        cmdbuf.put((byte)0);
        cmdbuf.putShort( (short)0 );
        // Nothing waits for a reply. Only a failed send is reported.
        if ( kv_interface.send( cmd )==false ) {
        	throw new KvaserDriverException(KvaserDriverException.ERROR_NO_RESPONSE, "Failed to send flush-Tx request");
        }
	}


	/** Activates the physical CAN controller
	 * @see #busOff */
	synchronized public void busOn() throws KvaserDriverException {
		if (open_ref_count < 1)
			throw new KvaserDriverException(-2, "CAN channel is not open");

		// The license is checked before any command reaches the device.
		if ( !KvaserDriver.is_elvanex_license_valid )
			throw new KvaserDriverException(-6, "No valid license available");

		Log.i(TAG, "CAN channel " + channel_index + " bus on command" );
		// wake up current channel
		KvaserCommand cmd;
		// bus_on becomes true only if this channel answers. The exception leaves it unchanged.
		cmd = kv_interface.createCommand( KvaserCommand.CMD_START_CHIP_REQ, channel_index, 2);
		if ( kv_interface.sendAndWaitReply( cmd, 20 )==null ) {
        	throw new KvaserDriverException(-7, "No response on Bus-On request");
		}

        // wake up channel #1
		cmd = kv_interface.createCommand( KvaserCommand.CMD_START_CHIP_REQ, 1, 2);
		kv_interface.sendAndWaitReply( cmd, 20 );

		bus_on = true;
	}


	/** Puts the CAN controller into passive mode- no CAN comm is possible.<br>
	 * Call this method before powering off CAN transceivers to avoid bus errors.
	 *@see #busOn */
	synchronized public void busOff() throws KvaserDriverException {
		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		// Every exception is caught and logged here, including the missing-reply one thrown below,
		// so callers never see a failure. Without a reply the channel status is left as it was.
		try {
			Log.i(TAG, "CAN channel: " + channel_index + " bus off request" );
			KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_STOP_CHIP_REQ, channel_index, 2);
			if ( kv_interface.sendAndWaitReply(cmd, KvaserCommand.CMD_CHIP_STATE_EVENT)==null ) {
	        	throw new KvaserDriverException(KvaserDriverException.ERROR_NO_RESPONSE, "No response on Bus-Off request");
			}

			// Status is reset only after the device confirmed the stop.
			setChannelStatusBusOff();
		} catch( Exception ex ) {
			Log.i(TAG, "bus off command exception " + ex );
			ex.printStackTrace();
		}
	}


	/** Set bitrate in bit/s from various hardcoded bitrate table
	 * @param bitrate valid values are 10,50,62,83,100,125,250,500,1000 Kb/s
	 * @see #setBitrate(int, int, int, int)
	 */
	public void setBitrate( int bitrate ) throws IOException, KvaserDriverException {
		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		Log.i(TAG, "CAN channel " + channel_index + " setting bitrate to " + bitrate + "bit/s" );

		int tseg1 = 0;
		int tseg2 = 0;
		int sjw = 0;

		// Sample point is (tseg1+1)/(tseg1+tseg2+1). 10000 gives 12/16 = 75%, 125000 gives 11/16 =
		// 68.75%, 83000 gives 6/8 = 75%, and 500000 gives 5/8 = 62.5%.
		switch ( bitrate ) {
			case 10000:		tseg1 = 11;	tseg2 = 4;	sjw = 1;	break;
			case 50000:
			case 62000:
			case 100000:
			case 125000:
				tseg1 = 10;	tseg2 = 5;	sjw = 1;	break;
			case 83000:		tseg1 = 5;	tseg2 = 2;	sjw = 2;	break;
			case 250000:
			case 500000:
			case 1000000:	tseg1 = 4;	tseg2 = 3;	sjw = 1;	break;
			default:
				throw new KvaserDriverException(KvaserDriverException.ERROR_INVPARAM,
						"Invalid/Unsupported bitrate " + bitrate);
		}

		Log.i(TAG, "setting bitrate to " + bitrate +
				"bit/s tseg1:" + tseg1 + " tseg2:" + tseg2 + " sjw " + sjw +
				" resulting sampling point " + (( (float)tseg1+1) / (tseg1+tseg2+1))*100f + "%" );

		KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_SET_BUSPARAMS_REQ, channel_index, 10);
        ByteBuffer cmdbuf = cmd.getCmdBuffer();
        // Written little-endian, so 500000 goes out as 20 A1 07 00. It is followed by tseg1, tseg2
        // and sjw as single bytes.
        cmdbuf.putInt( bitrate );
        cmdbuf.put( (byte) (tseg1) );
        cmdbuf.put( (byte) (tseg2) );
        cmdbuf.put( (byte) (sjw) );
        cmdbuf.put( (byte) 1 );

        // The bitrate is stored before sending, so getBitrate() returns the new value even when
        // the request then fails.
        this.bitrate = bitrate;

        // Only Hydra interfaces wait for a reply and report a missing one. Others return as soon
        // as the command is sent.
        if ( kv_interface instanceof KvaserHydraInterface ) {
	        if ( kv_interface.sendAndWaitReply( cmd, KvaserCommand.CMD_SET_BUSPARAMS_RESP )==null ) {
	        	throw new KvaserDriverException(KvaserDriverException.ERROR_NO_RESPONSE, "No response on Set-Bitrate request");
	        }
        } else {
        	// send without waiting for a reply
        	kv_interface.send( cmd );
        }
	}



	/** Lower-level variant of setBitrate(int)
	 * @see #setBitrate( int )
	 */
	public void setBitrate( int bitrate, int tseg1, int tseg2, int sjw ) throws IOException, KvaserDriverException {

		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		float samp_point = 0;

		// Rejects a zero denominator for the sample point, e.g. tseg1 = -1 with tseg2 = 0.
		if ( (tseg1+tseg2+1) ==0 ) {
			throw new KvaserDriverException(KvaserDriverException.ERROR_INVPARAM, "Invalid tseg1/tseg2 combination");
		}
		samp_point = ( (float)tseg1+1) / (tseg1+tseg2+1);

		Log.i(TAG, "setting bitrate to " + bitrate +
				"bit/s tseg1:" + tseg1 + " tseg2:" + tseg2 + " sjw " + sjw +
				" resulting sampling point " + samp_point*100f + "%" );

		// Only the bitrate is checked against the table. The segment values pass through, and the
		// byte casts keep only their low 8 bits.
		switch ( bitrate ) {
			case 10000:
			case 50000:
			case 62000:
			case 83000:
			case 100000:
			case 125000:
			case 250000:
			case 500000:
			case 1000000:
				break;
			default:
				throw new KvaserDriverException(KvaserDriverException.ERROR_INVPARAM,
						"Invalid/Unsupported bitrate " + bitrate);
		}

		KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_SET_BUSPARAMS_REQ, channel_index, 10);
        ByteBuffer cmdbuf = cmd.getCmdBuffer();
        cmdbuf.putInt( bitrate );
        cmdbuf.put( (byte) tseg1 );
        cmdbuf.put( (byte) tseg2 );
        cmdbuf.put( (byte) sjw );
        cmdbuf.put( (byte) 1 );

        this.bitrate = bitrate;

        if ( kv_interface instanceof KvaserHydraInterface ) {
	        if ( kv_interface.sendAndWaitReply( cmd, KvaserCommand.CMD_SET_BUSPARAMS_RESP )==null ) {
	        	throw new KvaserDriverException(KvaserDriverException.ERROR_NO_RESPONSE, "No response on Set-Bus-Params request");
	        }
        } else {
        	// send without waiting for a reply
        	kv_interface.send( cmd );
        }
	}


	public int getBitrate() {
		return bitrate;
	}


	/** Configures the output level<br>
	 * To prevent EMI you can set the driver mode to off when CAN communication is not needed<br>
	 *
	 * @param driver_mode valid values are DRIVERMODE_NORMAL, DRIVERMODE_SILENT, DRIVERMODE_SELFRECEPTION, DRIVERMODE_OFF
	 */
	public void setDriverMode( int driver_mode ) throws IOException, KvaserDriverException{

		if (open_ref_count < 1)
			throw new KvaserDriverException(KvaserDriverException.ERROR_NOTOPEN, "CAN channel is not open");

		// The mode is stored before the command is sent, with no range check, and the send result
		// is ignored.
		this.driver_mode = driver_mode;
		Log.i(TAG, "CAN channel " + channel_index + " set driver mode " + driver_mode );
		KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_SET_DRIVERMODE_REQ, channel_index, 6);
        ByteBuffer cmdbuf = cmd.getCmdBuffer();
        // Only the low byte of the mode reaches the device.
        cmdbuf.put( (byte) (driver_mode & 0xff) );
        cmdbuf.put( (byte) 0 );
        cmdbuf.putShort( (short)0 );
        kv_interface.send( cmd );
	}


	protected void dispatch( CANFrame msg ) {
		if ( open_ref_count <1  ) {
			// drop frames received while the channel is closed
			return;
		}

		// Every listener receives the same frame object, tagged with this channel.
		msg.kvaser_channel = this;
		// Listeners run on the calling thread. The iteration works on a snapshot of the list, so
		// listeners registered or unregistered meanwhile, on any thread, take effect from the next
		// frame.
		for ( CANListener listener : can_listener_list )
			listener.canFrameReceived( msg );
	}


	/** This is the lower-level call used by many other functions in the CAN driver
	 */
	public void write(int identifier,
					final boolean std_frame,
					final int flags,
					final byte message[],
					final short dlc
			) throws IOException	{

		// Every write variant makes the same checks in the same order: closed channel first, then
		// a full transmit queue.
		if (open_ref_count < 1) {
			Log.w(TAG, "failed to write CAN message with id " + identifier );

			throw new KvaserDriverException( KvaserDriverException.ERROR_NOTOPEN,
					"CAN channel is not open" );
		}
		if ( kv_interface.isTxQueueSpaceAvailable()==false ) {
			Log.w(TAG, "failed to write CAN message queue full " );
			// too less space in Tx queue for sending the message
			throw new KvaserDriverException( KvaserDriverException.ERROR_TXQUEUE_FULL,
					"Transmit queue is full" );
		}

		kv_interface.writeImpl( channel_index, identifier, std_frame, flags, message, dlc );
	}


	public void write(int identifier,
			final boolean std_frame,
			final int flags,
			final byte message0, final byte message1, final byte message2, final byte message3,
			final byte message4, final byte message5, final byte message6, final byte message7,
			final short dlc
	) throws IOException	{

		if (open_ref_count < 1) {
			Log.w(TAG, "failed to write CAN message with id " + identifier );

			throw new KvaserDriverException( KvaserDriverException.ERROR_NOTOPEN,
					"CAN channel is not open" );
		}
		if ( kv_interface.isTxQueueSpaceAvailable()==false ) {
			Log.w(TAG, "failed to write CAN message queue full " );
			// too less space in Tx queue for sending the message
			throw new KvaserDriverException( KvaserDriverException.ERROR_TXQUEUE_FULL,
					"Transmit queue is full" );
		}

		// The array is always eight bytes, whatever dlc says.
		final byte message[] = { message0, message1, message2, message3, message4, message5, message6, message7 };

		kv_interface.writeImpl( channel_index, identifier, std_frame, flags, message, dlc );
	}



	/** Writes synchronously as opposed to write()
	 * Timeout and errors are handled via exception.
	 */
	public void writeSync(int identifier,
					final boolean std_frame,
					final int flags,
					final byte message[],
					final short dlc
	) throws IOException	{

		if (open_ref_count < 1) {
			Log.w(TAG, "failed to write sync CAN message with id " + identifier );

			throw new KvaserDriverException( KvaserDriverException.ERROR_NOTOPEN,
					"CAN channel is not open" );
		}
		if ( kv_interface.isTxQueueSpaceAvailable()==false ) {
			Log.w(TAG, "failed to write sync CAN message queue full " );
			// too less space in Tx queue for sending the message
			throw new KvaserDriverException( KvaserDriverException.ERROR_TXQUEUE_FULL,
					"Transmit queue is full" );
		}

		kv_interface.writeSyncImpl( channel_index, identifier, std_frame, flags, message, dlc );
	}


	/** Requests the chip state and returns the resulting status flags, or -1 on failure
	 * @see #STAT_TX_PENDING
	 * @see #STAT_RX_PENDING
	 * @see #STAT_ERROR_PASSIVE
	 */
	public long readStatus() {
		/* send status req to the driver */
		if ( open_ref_count<1 )
			return -1;

		// This method returns -1 both when closed and when no reply arrives, the same value as
		// STAT_ERROR_INVALID.
		KvaserCommand cmd = kv_interface.createCommand( KvaserCommand.CMD_GET_CHIP_STATE_REQ, channel_index, 2);

		if ( kv_interface.sendAndWaitReply( cmd, KvaserCommand.CMD_CHIP_STATE_EVENT )==null ) {
			Log.i( TAG, "failed to receive can status reply");
			return -1;
		}

		// The flags are built from the fields state, rxerr, txerr and overrun, not from the reply
		// object.
		long stat = 0;
		// Chip bits are translated to STAT bits. While state is still STAT_ERROR_INVALID (-1), bus
		// off, error passive and error active all test set.
		if ((getState() & CHIPSTAT_BUSOFF) != 0)
			stat |= STAT_BUS_OFF;
		if ((getState() & CHIPSTAT_ERROR_PASSIVE) != 0)
			stat |= STAT_ERROR_PASSIVE;
		if ((getState() & CHIPSTAT_ERROR_ACTIVE) != 0)
			stat |= STAT_ERROR_ACTIVE;
		if (getRxerr() > 0)
			stat |= STAT_RXERR;
		if (getTxerr() > 0)
			stat |= STAT_TXERR;
		if (getOverrun() > 0)		// both hw and sw counters
			stat |= ( STAT_SW_OVERRUN | STAT_HW_OVERRUN );
		if ( kv_interface!=null ) {
			if ( kv_interface.tx_overflow_error )
				stat |= STAT_TX_OVERRUN;
			// The flag is cleared on every successful read, so a transmit overflow shows up in one
			// readStatus() call only.
			kv_interface.tx_overflow_error = false;
		}
		return stat;
	}




	public void setApplicationObject( Object obj ) {
		application_object = obj;
	}
	public Object getApplicationObject() {
		return application_object;
	}



	protected int getTxerr() {
		return txerr;
	}
	protected void setTxerr(int txerr) {
		this.txerr = txerr;
	}
	protected  int getRxerr() {
		return rxerr;
	}
	protected void setRxerr(int rxerr) {
		this.rxerr = rxerr;
	}

	protected int getState() {
		return state;
	}
	protected void setState(int state) {
		this.state = state;
	}

	protected int getOverrun() {
		return overrun;
	}
	protected void setOverrun(int overrun) {
		this.overrun = overrun;
	}

	protected void setChannelStatusBusOff() {
		bus_on = false;

		// Error counters, overrun and queue occupancy are reset, so the next bus on starts from
		// zero.
		state = CHIPSTAT_BUSOFF;
		txerr = 0;
		rxerr = 0;
		overrun = 0;

		if ( kv_interface!=null )
			kv_interface.clearTxQueueOccupied();
	}
	

	/** Returns device's internal clock timer */
	public synchronized long getDeviceClockInUs() {
		if ( kv_interface!=null )
			return kv_interface.getDeviceClockInUs();
		// Returns -1 when there is no interface.
		return -1;
	}


	/** Compensates device time drift
	 * @param drift_in_us measured drift in microseconds
	 */
	public void adjustDriftTimeInUs( long drift_in_us ) {
		if ( kv_interface!=null )
			kv_interface.adjustDriftTimeInUs( drift_in_us );
	}

}
