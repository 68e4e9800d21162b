/*
 * Drives a CAN interface reached over TCP by keeping one socket and a worker thread for each
 * session. The constructor stores the address, port, ident data and channel count found at
 * discovery and creates the channels. start() asks the discoverer to start the device, launches
 * the worker, and waits until the worker has connected or failed. The worker then reads
 * fixed-length commands, passes them on while the device is open, and sends keep-alives. send and
 * sendAndWaitReply write to the worker's output stream, and stop or close make the worker finish
 * and wait until it has closed the socket.
 */
package com.elvanex.canworks;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class KvaserBlackbirdV2Device extends KvaserHydraInterface {

    private static final String TAG = "kvBlackbirdV2";

    private int discover_serial_number;
    private int discover_firmware_version_major;
    private int discover_firmware_version_minor;
    private int discover_firmware_version_build;
    private InetAddress bb_device_address;
    private int bb_port;
    private byte[] ident_data;
    KvaserBlackbirdDiscoverer discoverer;
    OutputStream device_output = null;
    Socket device_socket_conn1 = null;
    Thread worker_thread_socket1 = null;
    /**
     * Serves as both the socket read timeout and the keep-alive period in milliseconds.
     */
    private static int TCP_TIMEOUT = 1000;
    /**
     * Created by start() before the worker runs and counted down only in closeTCPConnection, so
     * stopWorkingThread can wait until the worker has released the socket.
     */
    CountDownLatch connection_closed_latch = null;
    /**
     * Set only after start() has seen a connected socket and cleared by stopWorkingThread, so
     * incoming data and sends are refused outside a live session.
     */
    private boolean device_is_open = false;
    /**
     * Kept across sessions, so the keep-alive sequence continues after a restart instead of
     * starting again at 1.
     */
    int tcp_alive_sequence_number = 0;

    /**
     * The name serves as both the interface name and the display name.
     */
    KvaserBlackbirdV2Device(KvaserBlackbirdDiscoverer parent, String name, int serial_number, int nchannels,
                            InetAddress device_address, int port, byte[] identdata) throws IOException {
        discoverer = parent;

        setInterfaceName(name);
        setInterfaceDisplayName(name);

        discover_serial_number = serial_number;
        number_of_channels = nchannels;
        bb_port = port;
        bb_device_address = device_address;
        ident_data = identdata;
        // Must follow the assignment of number_of_channels, because setupChannels sizes the
        // channel array from it.
        setupChannels();
        Log.i(TAG, " created Blackbird V2 device " + getInterfaceDisplayName());
    }

    /**
     * Stores the discovered version, which getFWVersionString reports.
     */
    @Override
    protected void setDiscoverFirmvareVersion(int major, int minor, int build) {
        discover_firmware_version_major = major;
        discover_firmware_version_minor = minor;
        discover_firmware_version_build = build;
    }

    /**
     * Blocks until the connect succeeds or throws, and is called only from the worker thread.
     */
    private Socket openTCPConnection() throws IOException {
        Log.i(TAG, "setup TCP connection");
        Socket sock = new Socket(bb_device_address, bb_port);
        // Makes each blocking read give up after TCP_TIMEOUT, so processSocket regains control to
        // send keep-alives and to check running.
        sock.setSoTimeout(TCP_TIMEOUT);
        return sock;
    }

    /**
     * Runs in the worker's finally block, so it runs whether the session ended normally, with an
     * exception or before connecting. Each close failure is only logged.
     */
    private void closeTCPConnection(OutputStream out_stream) {
        Log.i(TAG, "closing TCP connection");
        if (out_stream != null) {
            try {
                out_stream.close();
            } catch (IOException e) {
                Log.d(TAG, " exception on close output " + e);
            }
        }

        try {
            if (device_socket_conn1 != null) {
                device_socket_conn1.close();
            }
        } catch (IOException e) {
            Log.d(TAG, " exception on close socket " + e);
        }
        // Cleared before the latch is released, so start() reads null after a failed connect and
        // reports the failure.
        device_socket_conn1 = null;
        connection_closed_latch.countDown();
    }

    /**
     * Creates one channel per index from 0 to number_of_channels minus 1. A count of zero gives an
     * empty array, so stop() has no channels to take off the bus.
     */
    private void setupChannels() {
        Log.i(TAG, "creating blackbird channels " + number_of_channels);
        channel_list = new KvaserChannel[number_of_channels];
        for (int i = 0; i < channel_list.length; i++) {
            channel_list[i] = new KvaserChannel(this, i);
        }
    }

    @Override
    public long getSerialNumber()
    {
        return discover_serial_number;
    }

    /**
     * Joins the three discovered parts with dots, so major 3, minor 14 and build 2 give "3.14.2".
     */
    @Override
    public String getFWVersionString() {
        return "" + discover_firmware_version_major + "." + discover_firmware_version_minor + "." +
                discover_firmware_version_build;
    }

    public int getNumberOfChannels() {
        return number_of_channels;
    }

    /**
     * Allows five consecutive read timeouts. With the 1000 ms timeout, the sixth timeout, after
     * about six seconds of silence, ends the session.
     */
    private static int MAX_RECEIVE_TIMEOUT_COUNT = 5;
    // Transport functions
    private boolean isDeviceActive() {
        // Both flags are needed: running turns on when the worker has connected and off on stop, a
        // send failure or too many timeouts. device_is_open turns on only after start() has
        // checked the socket.
        if (device_is_open && running) {
            return true;
        }
        return false;
    }

    @Override
    synchronized KvaserCommand sendAndWaitReply(KvaserCommand command, int kv_reply_code) {
        if (!isDeviceActive()) return null;
        try {
            // Clears any earlier reply first, so a stale one is not returned for this command.
            kv_reply_cmd = null;
            waiting_for_reply = true;
            kv_reply_cmd_code = kv_reply_code;
            device_output.write(command.getCmdBuffer().array(), 0, command.getCommandLen());
            // wait releases this object's monitor, so a notify on this object ends the wait early.
            // Otherwise, after 8000 ms, the method returns whatever kv_reply_cmd then holds, which
            // is null if nothing stored a reply.
            wait(8000);
            waiting_for_reply = false;
        } catch (InterruptedException e) {
            Log.d(TAG, "interrupted " + e);
            kv_reply_cmd = null;
        } catch (IOException e) {
            Log.w(TAG, "IO Exception " + e);
            kv_reply_cmd = null;
        }
        return kv_reply_cmd;
    }

    @Override
    boolean send(KvaserCommand command) {
        if (!isDeviceActive()) return false;
        try {
            device_output.write(command.getCmdBuffer().array(), 0, command.getCommandLen());
        } catch (IOException e) {
            // A write failure also clears running, which makes the worker loop exit at its next
            // check.
            running = false;
            Log.w(TAG, "IO exception in send " + e);
            return false;
        }
        return true;
    }

    @Override
    public synchronized void start() throws IOException {
        Log.i(TAG, "Blackbird V2 start command ");
        if (worker_thread_socket1 != null) {
            Log.i(TAG, "Blackbird V2 device already started ");
        } else {
            // retry the IRIS start a few times before giving up
            int retry = 3; // number of retries
            // The counter goes 2, 1, 0, -1 across the attempts, so the start is tried four times
            // with a one-second pause between them. Only the fourth failure is rethrown.
            while (retry >= 0) {
                retry--;
                try {
                    discoverer.irisStart(bb_device_address, ident_data);
                    break;
                } catch (IOException e) {
                    if (retry < 0) {
                        // we failed all tries
                        throw e;
                    } else {
                        try {
                            Log.d(TAG, "IRIS start failed, trying again ...");
                            Thread.sleep(1000);
                        } catch (InterruptedException interrupted) {
                            throw new IOException("IRIS start failed, interrupted", interrupted);
                        }
                    }
                }
            }
            final CountDownLatch connection_ready_latch = new CountDownLatch(1);
            connection_closed_latch = new CountDownLatch(1);
            // The worker owns the socket for the whole session: it connects, signals the ready
            // latch, runs the read loop, and always closes the connection on exit.
            worker_thread_socket1 = new Thread(new Runnable() {
                public void run() {

                    try {
                        if (interface_event_listener != null)
                            interface_event_listener.interfaceConnected(KvaserBlackbirdV2Device.this);
                        device_socket_conn1 = openTCPConnection();
                        device_output = device_socket_conn1.getOutputStream();
                        // Set before the ready latch is released, so sends that start() makes
                        // afterwards, such as those during interface-info setup, pass
                        // isDeviceActive.
                        running = true;
                        // connection done, notify waiting function that we are done
                        connection_ready_latch.countDown();
                        processSocket(device_socket_conn1, device_output);
                    } catch (EOFException e) {
                        Log.d(TAG, " TCP connection closed " + e);
                    } catch (IOException e) {
                        Log.w(TAG, " TCP Worker thread 1 IO Exception " + e);
                        e.printStackTrace();
                    } finally {
                        closeTCPConnection(device_output);
                        if (interface_event_listener != null)
                            interface_event_listener.interfaceDisconnected(KvaserBlackbirdV2Device.this);
                        // also when the connection failed, so start() does not wait for ever
                        connection_ready_latch.countDown();
                    }
                }
            });
            worker_thread_socket1.start();

            // Wait for connection done, or for the worker to end, which leaves no socket. An
            // interrupt fails the start too, but only once the worker is past its connect, so
            // stopWorkingThread finds the socket to shut down.
            boolean interrupted = false;
            while (connection_ready_latch.getCount() > 0) {
                try {
                    connection_ready_latch.await();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted || device_socket_conn1 == null) {
                stopWorkingThread();
                throw new IOException(interrupted ? "Blackbird V2 start interrupted" : "Blackbird V2 connection failed");
            }

            device_is_open = true;
            // Built only once per object; a later start() reuses it and skips the channel-count
            // check. On a mismatch the info is dropped and the link taken down, so a later start()
            // connects and checks anew.
            if (kv_interface_info == null) {
                kv_interface_info = new KvaserHydraInterfaceInfo(this);
                if (kv_interface_info.getChannelCount() != number_of_channels) {
                    kv_interface_info = null;
                    stopWorkingThread();
                    throw new IOException("Channel missatch");
                }
            }

            mapChannels();
            setTxQueueLength();
        }
    }

    @Override
    public void stop() {
        // Channels go off the bus before the worker stops, because busOff still needs the
        // connection while device_is_open and running are set.
        for (int i = 0; i < channel_list.length; i++) {
            try {
                if (channel_list[i].isBusOn())
                    channel_list[i].busOff();
            } catch (KvaserDriverException e) {
                // yes we ignore all misstakes, even if they are critical
            }

        }
        stopWorkingThread();
    }

    private void stopWorkingThread() {
        Log.i(TAG, "BBv2 shuting down interface: " + getInterfaceDisplayName());
        running = false;
        device_is_open = false;
        // With no worker there is no socket or latch to wait on, but the flags above are still
        // cleared.
        if (worker_thread_socket1 == null) return;
        try {
            // Shutting down input makes the worker's blocked readFully end with an EOFException.
            // The worker then leaves its loop and closes the connection.
            if (device_socket_conn1 != null)
                device_socket_conn1.shutdownInput();  // resolve read lock with this
        } catch (IOException e) {
            Log.w(TAG, "BBv2 IO Error shutingdown SOCKET: " + e);
        }
        try {
            // Returns once the worker's closeTCPConnection has run, so the next start() finds no
            // worker and no open socket.
            if (connection_closed_latch != null)
                connection_closed_latch.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "BBv2 interruped on stop:" + e);
        }
        worker_thread_socket1 = null;
        connection_closed_latch = null;
    }

    @Override
    public void close() {
        Log.i(TAG, "blackbird close command ");
        stopWorkingThread();
        Log.i(TAG, "closed blackbird device " + getInterfaceDisplayName());

    }

    public void processSocket(Socket socket, OutputStream stream) throws IOException {
        Log.i(TAG, "worker thread started with keep alive ");
        // The buffer is far larger than one command, but read_index stays 0, so each command is
        // read into its start.
        byte[] buf = new byte[32 * 96];
        int read_index;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        read_index = 0;
        int timout_count = 0;
        sendTCPAlive(stream);
        long next_alive_time = System.currentTimeMillis() + TCP_TIMEOUT;
        while (running) {
            boolean timeout = false;
            buf[read_index] = 0;
            buf[read_index + 1] = 0;
            buf[read_index + 2] = 0;
            try {
                // Reads exactly one command or throws. A timeout only counts toward the idle
                // limit, and any successful read resets the count.
                in.readFully(buf, 0, KvaserHydraCommand.COMMAND_LEN);
                timout_count = 0;
            } catch (SocketTimeoutException e) {
                timout_count++;
                if (timout_count > MAX_RECEIVE_TIMEOUT_COUNT) {
                    Log.e(TAG, "Too long time with out any activity on BBV2 connection");
                    running = false;
                }
                timeout = true;
            }
            if (!running)
                break;

            long now = System.currentTimeMillis();
            // The deadline advances by fixed steps instead of from now. For example, if the
            // deadline is 1000 and the read returns at 1500, one keep-alive is sent and the
            // deadline becomes 2000. A late loop sends at most one keep-alive per pass.
            if (now >= next_alive_time) {
                sendTCPAlive(stream);
                next_alive_time += TCP_TIMEOUT;
            }
            if (timeout)
                continue;
            ByteBuffer command = ByteBuffer.wrap(buf, read_index, KvaserHydraCommand.COMMAND_LEN);
            // Commands that arrive before start() has finished its checks, or after shutdown has
            // begun, are read and dropped.
            if (device_is_open) {
                handleIncommingData(command, KvaserHydraCommand.COMMAND_LEN);
            }
        }
        Log.i(TAG, "worker thread stopped " + getInterfaceDisplayName());
    }

    /**
     * Each call uses up one transaction id and one sequence number. Only the low byte of the
     * sequence is sent, so 256 goes out as 0.
     */
    void sendTCPAlive(OutputStream stream) throws IOException {
        // keep-alive command: sequence number followed by zero filled fields
        KvaserCommand tcp_alive = new KvaserHydraCommand(KvaserCommand.CMD_TCP_KEEPALIVE, 0, next_transaction_id++);
        tcp_alive_sequence_number++;
        // The payload is the sequence byte, one zero byte, and 26 more zero bytes in short, int,
        // long, long and int fields, written at the buffer's current position.
        tcp_alive.getCmdBuffer().put((byte)(tcp_alive_sequence_number & 0xff));
        tcp_alive.getCmdBuffer().put((byte) 0);
        tcp_alive.getCmdBuffer().putShort((short) 0);
        tcp_alive.getCmdBuffer().putInt(0);
        tcp_alive.getCmdBuffer().putLong(0);
        tcp_alive.getCmdBuffer().putLong(0);
        tcp_alive.getCmdBuffer().putInt(0);
        stream.write(tcp_alive.getCmdBuffer().array(), 0, tcp_alive.getCommandLen());
    }
}
