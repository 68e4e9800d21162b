/*
 * Represents one ECU on a connection. scanServices probes five services and keeps only those
 * reporting PIDs, and it always registers DTC services 3 and 7. The other methods work through
 * that service map: identification strings come from service 9, and trouble codes come from the
 * two DTC services. The DTC reads depend on scanServices having registered services 3 and 7 first.
 */
package com.elvanex.diagnos;

import android.util.SparseArray;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

public class ECUNode {
    DiagnosConnection connection;
    private int node_id;
    private SparseArray<DiagnosService> service_map;

    public ECUNode(DiagnosConnection c, int node_id)
    {
        service_map = new SparseArray<DiagnosService>();
        connection = c;
        this.node_id = node_id;
    }

    public int getNodeID()  { return node_id; }

    void scanServices() throws IOException {
        testService( new Service01( this ) );
        testService( new Service02( this ) );
        testService( new Service06( this ) );
        testService( new Service08( this ) );
        testService( new Service09( this ) );

        // These are registered without probing, unlike the services passed to testService.
        service_map.append( 3, new ServiceDTC( this, 3 ));
        service_map.append( 7, new ServiceDTC( this, 7 ));
    }

    private void testService( DiagnosService serv ) throws IOException {
        serv.scanPIDs();
        if ( serv.getPIDCount() == 0 )
            return;
        service_map.append( serv.getSID(), serv );
    }

    public DiagnosService getService( int id ) { return service_map.get(id); }

    /**
     * Returns null when service 9, the PID or its data is missing. Otherwise the first response
     * byte is skipped and the rest is decoded as UTF-8, so a one-byte response yields an empty
     * string.
     */
    private String readString( int pidid ) throws IOException {
        DiagnosService serv = service_map.get( 9 );
        if ( serv == null )
            return null;
        PID pid = serv.getPID( pidid );
        if ( pid == null )
            return null;
        byte[] data = pid.read();
        if ( data == null )
            return null;
        if ( data.length < 1 )
            return null;
        return new String( data, 1, data.length-1, "UTF-8" );
    }

    public String getName() throws IOException {
        // Uses PID 0x0a of service 9. When it cannot be read, a placeholder built from the node id
        // is returned instead of null.
        String s = readString(0x0a);
        if ( s == null )
            return "<unknown-name>:ECU" + node_id;
        return s;
    }

    public String getCalibrationId() throws IOException {
        return readString(0x04);
    }

    public DTC[] readAllDTC() throws IOException {
        ServiceDTC serv = (ServiceDTC)service_map.get( 3 );
        return serv.readAllDTC();
    }

    public DTC[] readDTCFromLastDrivingCycle() throws IOException {
        ServiceDTC serv = (ServiceDTC)service_map.get( 7 );
        return serv.readAllDTC();
    }

    public boolean clearDTCAndDiagInfo() throws IOException {
        // Sends service 4 with no data. The result is true whenever any response arrives, whatever
        // its content.
        ISO15765Message response = connection.requestResponse( node_id, 4, null );
        return response != null;
    }
}
