/*
 * Runs an OBD-style diagnostic session over a CAN channel wrapped in an ISO 15765 transport
 * channel. connect() probes four combinations of bitrate and addressing mode with an empty
 * functional request, then finds the ECUs that reply and has each one scan its services. Incoming
 * messages reach a bounded shared queue through messageReceived. testConnection, scanNodes and
 * requestResponse read that queue, each waiting up to one second per message. findPID, getPID,
 * getNodeList and readVehicleVIN read the node map built during connect, so before a successful
 * connect they find nothing.
 */
package com.elvanex.diagnos;

import android.util.Log;
import android.util.SparseArray;

import com.elvanex.canworks.KvaserChannel;
import com.elvanex.canworks.KvaserDriverException;
import com.elvanex.diagnos.iso15765.ISO15765Address;
import com.elvanex.diagnos.iso15765.ISO15765AddressMap;
import com.elvanex.diagnos.iso15765.ISO15765Channel;
import com.elvanex.diagnos.iso15765.ISO15765Message;
import com.elvanex.diagnos.iso15765.ISO15765MessageListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DiagnosConnection implements ISO15765MessageListener {

    private static final String TAG = "DiagConn";

    private ISO15765Channel tp_channel;
    /**
     * Holds at most 10 messages; because messageReceived uses offer, a message that arrives while
     * the queue is full is dropped instead of blocking the sender.
     */
    private BlockingQueue<ISO15765Message> rx_queue; // 수신 메시지 큐
    /**
     * Keyed by each responding ECU's source address; filled by scanNodes and cleared at the start
     * of every connect.
     */
    private SparseArray<ECUNode> node_map; // 노드리스트
    /**
     * Cached VIN; null means it has not been read yet, and connect resets it.
     */
    private String vin_number;

    public DiagnosConnection(KvaserChannel can_channel) {
        this.rx_queue = new LinkedBlockingDeque<>(10);  // 스레드-세이프 큐
        this.node_map = new SparseArray<>();

        this.vin_number = null;

        this.tp_channel = new ISO15765Channel(can_channel); // TP 채널 객체 생성
    }

    // 500kbps/250kbps, Normal/Fixed 주소모드 조합을 차례로 시험하여 연결
    void connect() throws KvaserDriverException, IOException {

        // Any IOException from probing or scanning calls disconnect before it is rethrown, so the
        // channels are closed again; a KvaserDriverException skips that cleanup.
        try {
            vin_number = null;
            node_map.clear();
            tp_channel.open();

            // The listener must be registered before any test frame is sent, or replies would
            // never reach rx_queue.
            tp_channel.registerMessageListener(this);

            KvaserChannel can_channel = tp_channel.getCanChannel();
            can_channel.open(KvaserChannel.OPEN_NORMAL);
            // The bus is taken off before the bitrate and driver mode change; each fallback block
            // below repeats the same off, configure, on sequence.
            can_channel.busOff();

            can_channel.setBitrate(500000);

            can_channel.setDriverMode(KvaserChannel.DRIVERMODE_NORMAL);

            can_channel.busOn();
            tp_channel.setAddressMode(ISO15765Address.NORMAL);

            // 통신 테스트
            Log.d(TAG, "Test with 500kbps, Normal addressing mode");
            // Attempts run in the order 500k Normal, 500k Fixed, 250k Normal, 250k Fixed; once
            // test_ok is true, every later block is skipped.
            boolean test_ok = testConnection();

            if(!test_ok)
            {
                can_channel.busOff();
                can_channel.setBitrate(500000);
                can_channel.setDriverMode(KvaserChannel.DRIVERMODE_NORMAL);
                can_channel.busOn();

                // TP 채널 설정
                tp_channel.setAddressMode(ISO15765Address.FIXED);

                Log.d(TAG, "Test with 500kbps, Fixed addressing mode");
                test_ok = testConnection();
            }

            if(!test_ok) // 500KBPS로 통신 안될 시
            {
                can_channel.busOff();
                can_channel.setBitrate(250000); // 속도 변경!
                can_channel.setDriverMode(KvaserChannel.DRIVERMODE_NORMAL);
                can_channel.busOn();

                // TP 채널 설정
                tp_channel.setAddressMode(ISO15765Address.NORMAL);

                Log.d(TAG, "Test with 250kbps, Normal addressing mode");
                test_ok = testConnection();
            }

            if(!test_ok)
            {
                can_channel.busOff();
                can_channel.setBitrate(250000);
                can_channel.setDriverMode(KvaserChannel.DRIVERMODE_NORMAL);
                can_channel.busOn();

                tp_channel.setAddressMode(ISO15765Address.FIXED);

                Log.d(TAG, "Test with 250kbps, Fixed addressing mode");
                test_ok = testConnection();
            }

            // Reached only when all four combinations got no reply within one second.
            if(!test_ok) throw new IOException("J1979 - Failed to connect");

            // Must come before scanServices, which only visits nodes already in node_map.
            scanNodes();

            scanServices();

        } catch (IOException e1) {
            disconnect();
            throw e1;
        }
    }

    // 테스트
    private boolean testConnection() throws IOException {

        boolean test_result = false;
        // Drops stale replies from an earlier attempt so they aren't counted as success under the
        // new settings.
        rx_queue.clear(); // Queue 초기화

        ISO15765Address addr = tp_channel.makeAddress(ISO15765AddressMap.TESTER_ID, ISO15765AddressMap.BROADCAST_ID, ISO15765Address.TARGET_FUNCTIONAL);

        // The functional request carries no payload; any reply at all, from any sender and with
        // any content, counts as success.
        tp_channel.send(addr, new byte[]{}); // 데이터 없이 보낸다...

        try {
            ISO15765Message msg = rx_queue.poll(1000, TimeUnit.MILLISECONDS);
            test_result = (msg != null);
        }
        catch (InterruptedException e) {
            throw new IOException("Diagnos connection interrupted");
        }
        return test_result;
    }


    // 응답한 모든 ECU를 노드리스트에 추가
    private void scanNodes() throws IOException {

        rx_queue.clear();
        ISO15765Address addr = tp_channel.makeAddress(ISO15765AddressMap.TESTER_ID, ISO15765AddressMap.BROADCAST_ID, ISO15765Address.TARGET_FUNCTIONAL);
        tp_channel.send(addr, new byte[]{});

        try {
            do {
                ISO15765Message msg = rx_queue.poll(1000, TimeUnit.MILLISECONDS);
                // Scanning ends only after a full second passes with no reply, so a steady stream
                // of replies keeps the loop running.
                if (msg == null) return;

                int nodeaddr = msg.getAddress().getSA();
                // Repeated replies from the same source address add only one node.
                boolean have_node = (node_map.indexOfKey(nodeaddr) >= 0);

                if(!have_node) {
                    Log.d(TAG, "New ECU with ID " + nodeaddr + " found");
                    node_map.append(nodeaddr, new ECUNode(this, nodeaddr));
                }

                // Thread.interrupted also clears the interrupt flag.
                if(Thread.interrupted())
                    throw new IOException("Diagnos connection interrupted");

            } while(true);
        }
        catch(InterruptedException e) {
            throw new IOException("Diagnos connection interrupted");
        }
    }

    private void scanServices() throws IOException  {

        for (int i = 0 ; i < node_map.size(); i++) {
            ECUNode node = node_map.valueAt(i);
            // Each node sends its own requests through requestResponse; an IOException here stops
            // the scan of the remaining nodes.
            node.scanServices();
        }
    }

    public void disconnect() {
        // The listener is removed first so no more messages are queued while the channels close.
        tp_channel.registerMessageListener(null);
        tp_channel.close();

        KvaserChannel can_channel = tp_channel.getCanChannel();
        // A busOff failure is ignored so that close still runs.
        try { can_channel.busOff(); }
        catch (KvaserDriverException e) {}

        try { can_channel.close(); } catch (Exception e) { e.printStackTrace(); }
    }

    // 요청을 보내고 해당 노드의 긍정/부정 응답을 기다림 (타임아웃 시 null)
    ISO15765Message requestResponse(int node_addr, int sid, byte[] data) throws IOException {

        int reply;
        byte[] request;

        ISO15765Address addr = tp_channel.makeAddress(ISO15765AddressMap.TESTER_ID, node_addr, ISO15765Address.TARGET_PHYSICAL);

        // The request is the SID followed by data; for example, sid 0x09 with data {0x02} gives
        // {0x09, 0x02}.
        if (data == null) {
            request = new byte[] {(byte)sid};
        }
        else {
            request = new byte[data.length + 1];
            request[0] = (byte)sid;
            System.arraycopy(data, 0, request, 1, data.length);
        }

        tp_channel.send(addr, request);
        // For example, sid 0x09 expects 0x49.
        reply = (sid | 0x40); // 긍정 응답 SID
        ISO15765Message msg = null;

        boolean timeout = false;

        try {
            do {
                msg = rx_queue.poll(1000, TimeUnit.MILLISECONDS);
                if(msg == null) {
                    timeout = true;
                    break;
                }

                // Messages from other sources are removed from the queue and lost, and each one
                // restarts the one-second wait.
                if(msg.getAddress().getSA() != node_addr) continue;

                // Reads the first byte without a length check, so an empty payload would throw
                // here.
                int resp_sid = msg.getData()[0] & 0xff;
                if(resp_sid == reply)
                    break;
                // 부정 응답
                if(resp_sid == 0x7f && (msg.getData()[1] & 0xff) == sid) {
                    Log.d(TAG, "Error response " + (msg.getData()[2] & 0xff));
                    break;
                }
            } while(true);
            if(Thread.interrupted()) {
                throw new IOException("Diagnos connection interrupted");
            }
            // null only on timeout; otherwise msg is the matching positive or negative response.
            return timeout ? null : msg;
        }
        catch (InterruptedException e) {
            throw new IOException("Diagnos connection interrupted");
        }
    }

    public String readVehicleVIN() throws IOException {

        if(vin_number != null) return vin_number;

        // Uses service 0x09, PID 0x02 from the first node that provides it.
        PID vin_pid = findPID(0x09, 0x02);
        if(vin_pid == null) return null;

        byte[] vin_data = vin_pid.read();
        if(vin_data == null) return null;

        // The first byte is treated as a count; 0 means no VIN. The remaining bytes are decoded as
        // UTF-8, starting at index 1.
        if((vin_data[0] & 0xff) < 0x01) return null;

        vin_number = new String(vin_data, 1, vin_data.length - 1, "UTF-8");
        return vin_number;
    }

    public PID findPID(int sid, int pid) {

        // Nodes are visited in SparseArray order (ascending source address), and the first match
        // wins.
        for(int i = 0; i < node_map.size(); i++) {
            ECUNode node = node_map.valueAt(i);
            DiagnosService service = node.getService(sid);
            if(service != null) {
                PID ret_val = service.getPID(pid);
                if (ret_val != null) return ret_val;
            }
        }
        return null;
    }

    public PID getPID(int node_addr, int sid, int pid) {

        DiagnosService service;
        // Looks up one node by address, unlike findPID, which searches every node.
        ECUNode node = node_map.get(node_addr);
        if(node == null) return null;

        service = node.getService(sid);
        if(service == null) return null;

        return service.getPID(pid);
    }

    public ECUNode[] getNodeList() {
        // The array is a snapshot in ascending address order; later changes to the map don't alter
        // it.
        ECUNode[] node_list = new ECUNode[node_map.size()];
        for(int i = 0; i < node_map.size(); i++)
            node_list[i] = node_map.valueAt(i);
        return node_list;
    }

    @Override
    public void messageReceived(ISO15765Message msg) {
        // A non-blocking offer keeps the transport callback from stalling; a full queue drops the
        // message.
        rx_queue.offer(msg);
    }
}
