/*
 * Runs one background thread that connects to the vehicle and then alternates between running
 * queued requests and, every 500 ms, sending formatted values for a chosen set of signals to the
 * status listener. The signal set is a SparseArray keyed by packed ids. It is loaded from shared
 * preferences stored per VIN, or seeded with default service 1 PIDs when nothing is stored.
 * Callers may edit the set from any thread. An edit reaches the update list through a rebuild,
 * which runs on the worker thread as a queued request or through a flag. After a rebuild, the next
 * periodic pass saves the set back to preferences.
 */
package com.elvanex.diagnos;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.elvanex.canworks.KvaserDriverException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DiagnosWorkerThread {
    private static final String TAG = "DiagWThread";
    private boolean running = false;
    private Thread worker_thread;
    private DiagnosConnection connection;
    private DiagnosStatusListener status_listener;
    /**
     * Holds at most five pending requests. offer returns false instead of blocking when the queue
     * is full, so queueRequest drops the request and commitSignalList falls back to need_rebuild.
     */
    private LinkedBlockingDeque<DiagnosRequestRunner> request_q = new LinkedBlockingDeque<DiagnosRequestRunner>(5);
    /**
     * Guarded by this object's monitor. The key is SignalEntry.key(), so at most one entry exists
     * per ecu/service/pid/signal combination.
     */
    private SparseArray<SignalEntry> signal_entry_map = new SparseArray<SignalEntry>();
    /**
     * The list the periodic update iterates. Only buildSignalUpdateList refills it, and that runs
     * on the worker thread, either directly from runLoop or from a queued request.
     */
    private ArrayList<SignalEntry> signal_update_list = new ArrayList<SignalEntry>();
    private SharedPreferences shared_preferences;
    private boolean need_save_preferences = false;
    /**
     * Volatile because commitSignalList sets it on caller threads while the worker reads and
     * clears it.
     */
    private volatile boolean need_rebuild = false;

    public static class SignalEntry
    {
        /**
         * Stays null until resolved, either by addUpdateSignal(PID, int) or by connection.getPID
         * during a rebuild.
         */
        PID pid = null;
        int ecu_id;
        int service_id;
        int pid_id;
        int signal_index;
        SignalEntry(int node_id, int serv_id, int pid_id, int sigi)
        {
            ecu_id = node_id;
            service_id = serv_id;
            this.pid_id = pid_id;
            signal_index = sigi;
        }
        public PID getPID() { return pid; }

        // packs the four ids, one byte each, into a single map key
        int key() {
            // Only the low byte of each id survives, so ids above 255 collide. For example, ecu
            // 0x10, service 1, pid 0x0c and signal 0 give 0x000c0110.
            return (ecu_id & 0xff) | ((service_id & 0xff) << 8) | ((pid_id & 0xff) << 16) | ((signal_index & 0xff) << 24);
        }
    }

    public DiagnosWorkerThread(DiagnosConnection connection, SharedPreferences shared_preferences)
    {
        this.connection = connection;
        this.shared_preferences = shared_preferences;
    }

    /**
     * Each stored string has the form "ecu,service,pid,signal". Strings with another field count
     * are logged and skipped, and a non-numeric field throws NumberFormatException. Each entry
     * goes through addUpdateSignal, which queues one rebuild request, so more than five stored
     * entries fill the queue and set need_rebuild.
     */
    private synchronized void loadPreferences()
        throws IOException
    {
        String vin = connection.readVehicleVIN();
        if (vin == null)
            return;
        String key = "PIDMAP_" + vin;
        Set<String> value = shared_preferences.getStringSet( key, null );
        if ( value == null )
            return;
        // The map is cleared only when a stored set exists, so without one, initUpdateMap sees an
        // empty map and seeds the defaults.
        signal_entry_map.clear();
        for ( String v : value ) {
            String values[] = v.split(",");
            if (values.length != 4) {
                Log.d(TAG, "Invalid preference value: " + v);
                continue;
            }
            int ecu_id = Integer.parseInt(values[0]);
            int serv_id = Integer.parseInt(values[1]);
            int pid_id = Integer.parseInt(values[2]);
            int signal_index = Integer.parseInt(values[3]);
            addUpdateSignal(ecu_id, serv_id, pid_id, signal_index);
        }
    }

    /**
     * Writes the whole map under the same "PIDMAP_" + VIN key that loadPreferences reads,
     * including entries whose PID could not be resolved. Nothing is saved without a VIN.
     */
    private synchronized void savePreferences()
        throws IOException
    {
        String vin = connection.readVehicleVIN();
        if ( vin == null )
            return;

        HashSet<String> value = new HashSet<String>();
        for ( int i = 0; i < signal_entry_map.size(); ++ i )
        {
            SignalEntry entry = signal_entry_map.valueAt( i );
            String v = entry.ecu_id + "," + entry.service_id + "," +
                       entry.pid_id + "," + entry.signal_index;
            value.add( v );
        }

        SharedPreferences.Editor editor = shared_preferences.edit();
        String key = "PIDMAP_" + vin;
        editor.putStringSet( key, value );
        editor.apply();
    }

    /**
     * Seeds defaults only when loadPreferences left the map empty. PIDs that findPID cannot find
     * come back null and are skipped.
     */
    private synchronized void initUpdateMap()
    {
        if (signal_entry_map.size() != 0)
            return;

        addUpdateSignal(connection.findPID(1, 0x04), 0 ); //load
        addUpdateSignal(connection.findPID(1, 0x05), 0 ); //temp
        addUpdateSignal(connection.findPID(1, 0x0b), 0 ); //map
        addUpdateSignal(connection.findPID(1, 0x0c), 0 ); //rpm
        addUpdateSignal(connection.findPID(1, 0x0d), 0 ); //speed
        addUpdateSignal(connection.findPID(1, 0x11), 0 ); //throttle
    }

    /**
     * No rebuild is requested here, so the entry reaches the update list only at the next
     * buildSignalUpdateList. Storing the resolved PID spares that rebuild a lookup.
     */
    public synchronized void addUpdateSignal(PID pid, int signal_index )
    {
        if (pid == null) 
            return;
        if (signal_index >= pid.getSignalCount())
            return;
        SignalEntry entry = __addUpdateSignal(pid.service.ecu_node.getNodeID(), pid.service.getSID(), pid.getID(), signal_index);
        entry.pid = pid;
    }

    synchronized SignalEntry __addUpdateSignal( int ecu_id, int service_id, int pid_id, int signal_index )
    {
        SignalEntry entry = new SignalEntry(ecu_id, service_id, pid_id, signal_index);
        Log.d(TAG," add key " + Integer.toHexString(entry.key()));
        // When the key is not larger than the last key, SparseArray.append falls back to put, so
        // re-adding an existing key replaces the old entry.
        signal_entry_map.append(entry.key(), entry);
        return entry;
    }

    public void addUpdateSignal( int ecu_id, int service_id, int pid_id,
                                 int signal_index) {
        // The map changes at once, but the update loop sees the change only after a rebuild runs
        // on the worker thread.
        __addUpdateSignal(ecu_id, service_id, pid_id, signal_index);
        commitSignalList();
    }

    public synchronized void removeUpdateSignal(int ecu_id, int service_id, int pid_id, int signal_index)
    {
        // The entry is built only to compute the key.
        SignalEntry entry = new SignalEntry(ecu_id, service_id, pid_id, signal_index);
        signal_entry_map.remove(entry.key());
        commitSignalList();
    }

    public synchronized boolean hasUpdateSignal( int ecu_id, int service_id, int pid_id, int signal_index )
    {
        SignalEntry entry = new SignalEntry(ecu_id, service_id, pid_id, signal_index);
        return signal_entry_map.get(entry.key()) != null;
    }

    public void registerStatusListener(DiagnosStatusListener listener)
    {
        status_listener = listener;
    }

    public void queueRequest(DiagnosRequestRunner request)
    {
        // Requests run in order on the worker thread, with the connection, between periodic
        // updates.
        request_q.offer(request);
    }

    public void start()
    {
        // worker_thread is never reset, so a second start, including one after stop, does nothing.
        if (worker_thread != null) return;
        running = true;
        worker_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runLoop();
                } catch (IOException e) {
                    dispatchStatusMessage("ERROR: J1979 disconnected: " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures end the thread too; only the InterruptedException caused by
                    // stop() goes unreported.
                    if (running)
                        dispatchStatusMessage("ERROR: J1979 process has stoped: " + e);
                    e.printStackTrace();
                }
            }
        });
        worker_thread.start();
    }

    /**
     * The interrupt wakes the worker out of request_q.poll with an InterruptedException. join then
     * waits until the thread has ended.
     */
    public void stop()
    {
        if ( worker_thread == null ) return;
        running = false;
        worker_thread.interrupt();
        try {
            worker_thread.join();
        } catch (InterruptedException e) {
            dispatchStatusMessage("ERROR: J1979 process has stoped: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void dispatchStatusMessage(String msg)
    {
        if (status_listener == null)
            return;
        status_listener.diagnosStatusMessage(msg);
    }

    private synchronized void buildSignalUpdateList()
    {
        signal_update_list.clear();
        for ( int i = 0; i < signal_entry_map.size(); ++ i )
        {
            SignalEntry entry = signal_entry_map.valueAt(i);
            // Entries whose PID still cannot be found remain in the map and in saved preferences
            // but are left out of the update list.
            if (entry.pid == null)
                entry.pid = connection.getPID(entry.ecu_id, entry.service_id, entry.pid_id);
            if (entry.pid == null)
                continue;
            signal_update_list.add(entry);
        }
        Log.d(TAG, " Signal update " + signal_update_list.size());
        // Makes the next periodic pass persist the set. This happens once after any rebuild,
        // including the first one in runLoop.
        need_save_preferences = true;
    }

    void commitSignalList()
    {
        DiagnosRequestRunner request = new DiagnosRequestRunner() {
            @Override
            public void runReuqest(DiagnosConnection connection) throws IOException {
                buildSignalUpdateList();
            }
        };
        // With the queue full the request is dropped, and the next periodic pass rebuilds instead.
        if (!request_q.offer(request))
            need_rebuild = true;
    }

    private void runLoop() throws KvaserDriverException, IOException, InterruptedException {

        // Sends an empty list first, so the listener clears any previous values before connecting.
        if (status_listener != null )
            status_listener.pidUpdated(new ArrayList<PIDDisplayInfo>());

        dispatchStatusMessage("Connecting to vehicle ...");
        connection.connect();

        int node_count = connection.getNodeList().length;
        dispatchStatusMessage("Connected to vehicle, detected " + node_count + " ECU's");
        String vin = connection.readVehicleVIN();
        if (vin != null)
            dispatchStatusMessage("Connected to vehicle, detected " + node_count + " ECU's VIN: " + vin);

        // Order matters: preferences first, because initUpdateMap seeds only an empty map, then a
        // direct rebuild so the first periodic pass already has a list.
        loadPreferences();
        initUpdateMap();

        buildSignalUpdateList();
        final int update_rate_ms = 500;
        long next_update = System.currentTimeMillis() + update_rate_ms;
        long delay_time = 100;
        while ( running )
        {
            long t = System.currentTimeMillis();
            // Example: at t=1000 with next_update=1500, delay is -500 and the poll waits 100 ms.
            // At t=1520, delay is 20 and the poll returns at once.
            long delay = t - next_update;
            // Before the next update is due, each pass waits 100 ms for a request, so an update
            // may start up to about 100 ms late. An overdue update does not wait.
            if ( delay < 0 )
                delay = delay_time;
            else
                delay = 0;
            DiagnosRequestRunner request = request_q.poll( delay, TimeUnit.MILLISECONDS );
            if (request != null)
                request.runReuqest( connection );

            // periodic signal update
            long now = System.currentTimeMillis();
            if ( now >= next_update )
            {
                if (need_rebuild) {
                    need_rebuild = false;
                    buildSignalUpdateList();
                }
                ArrayList<PIDDisplayInfo> pid_status = new ArrayList<PIDDisplayInfo>();
                for ( SignalEntry entry : signal_update_list ) {
                    PIDDisplayInfo info  = new PIDDisplayInfo();
                    int signal_index = entry.signal_index;

                    info.pid = entry.pid;
                    info.signal_index = signal_index;
                    info.label = entry.pid.getSignalDescription(signal_index);
                    info.signal_name = entry.pid.getSignalName(signal_index);
                    info.value = entry.pid.getFormatedData(signal_index);

                    pid_status.add(info);
                }

                // An empty result is not sent, so the listener keeps whatever it received last.
                if ( ! pid_status.isEmpty() && status_listener != null ) {
                    status_listener.pidUpdated(pid_status);
                }

                // The schedule advances from the previous due time, not from now. After a long
                // request, several overdue updates run back to back with zero wait until the
                // schedule catches up.
                next_update += update_rate_ms;

                // save preferences;
                if (need_save_preferences) {
                    savePreferences();
                    need_save_preferences = false;
                }
            }
        }
    }
}
