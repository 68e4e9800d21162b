/*
 * Checks the worker thread's PID update timing. A request that runs long must not push the updates
 * that fell due during it out by another whole period. The connection is subclassed so that it
 * skips connect and serves only the scanned FakeEcu node's PIDs. The listener records the time of
 * each non-empty update. The test polls until three updates have arrived and always stops the
 * worker.
 */
package com.elvanex.diagnos;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosWorkerThreadTest {
    private final FakeEcu ecu = new FakeEcu();
    private final List<Long> updates = new CopyOnWriteArrayList<>();
    private final DiagnosWorkerThread worker;

    public DiagnosWorkerThreadTest() throws IOException {
        // The scan must run before the worker starts, so the node has services and PIDs to
        // monitor.
        ecu.scan();
        // behind the licence: a connection to the fake ECU alone
        DiagnosConnection conn = new DiagnosConnection(ecu.dev.getChannel(0)) {
            @Override void connect() {}
            @Override public ECUNode[] getNodeList() { return new ECUNode[] {ecu.node}; }
            // PID lookups are answered from the fake node at address 1 only.
            @Override public PID findPID(int sid, int pid) { return getPID(1, sid, pid); }
            @Override public PID getPID(int node_addr, int sid, int pid) {
                DiagnosService service = ecu.node.getService(sid);
                return service == null ? null : service.getPID(pid);
            }
        };
        // Preferences come from the Robolectric application under the name j1979.
        worker = new DiagnosWorkerThread(conn, RuntimeEnvironment.getApplication().getSharedPreferences("j1979", 0));
        worker.registerStatusListener(new DiagnosStatusListener() {
            @Override public void diagnosStatusMessage(String msg) {}
            @Override public void pidUpdated(List<PIDDisplayInfo> monitor) {
                if (!monitor.isEmpty()) updates.add(System.currentTimeMillis());
            }
        });
    }

    @Test
    public void updatesMadeOverdueByALongRequestFollowItAtOnce() throws Exception {
        long[] done = new long[1];
        worker.queueRequest(conn -> {
            try {
                Thread.sleep(1600);     // three updates (at 500, 1000 and 1500 ms) are due after it
            } catch (InterruptedException e) {
                // The queued request may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            done[0] = System.currentTimeMillis();
        });
        worker.start();
        try {
            // Polls every 50 ms and fails after 5 s without three updates.
            for (long end = System.currentTimeMillis() + 5000; updates.size() < 3; Thread.sleep(50))
                assertTrue("timed out", System.currentTimeMillis() < end);
        } finally {
            worker.stop();
        }
        // The third update must follow the end of the long request by less than 1000 ms, not one
        // period after each catch-up.
        assertTrue(updates.get(2) - done[0] < 1000);
    }
}
