/*
 * Holds the set of parameter IDs that one diagnostic service of one ECU node supports, found by
 * probing the node. A subclass supplies requestPIDDefinitions, which sends a support query for a
 * block of 32 PIDs, and getPIDDescriptor, which names the fields of each PID. scanPIDs calls both
 * and fills pid_map with one PID object per supported number. The getters only read that map, so
 * getPIDCount, getAllPIDs and getPID see nothing until scanPIDs has run. DataDescriptor and
 * PIDDescriptor are plain holders that describe how each PID's payload is laid out.
 */
package com.elvanex.diagnos;

import android.util.Log;
import android.util.SparseArray;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;
import java.util.ArrayList;

public  abstract class DiagnosService {

    /**
     * Log tag used for the single result line written by scanPIDs.
     */
    private static final String TAG = "DiagSvc";
    /**
     * Supported PIDs keyed by PID number. scanPIDs adds entries in rising key order, and
     * SparseArray keeps its keys sorted, so index order is ascending PID order.
     */
    protected SparseArray<PID> pid_map = new SparseArray<>();
    /**
     * Service number fixed at construction. scanPIDs ORs 0x40 into it to get the first byte it
     * expects in each reply.
     */
    private int service_id;
    /**
     * Owning node, package-private so classes in this package can reach it directly. Here it is
     * read only for its node ID in the scan log.
     */
    ECUNode ecu_node;

    /**
     * Describes one named field within a PID's reply: its unit type and, optionally, where it sits
     * as a bit range.
     */
    static class DataDescriptor  {
        String name;
        String description;
        int unit_type;
        int start_bit;
        int number_of_bits;

        /**
         * Gives the field an explicit start bit and width; nothing checks them against the reply
         * length.
         */
        DataDescriptor(String name, String description, int unit_type, int start_bit, int number_of_bits) {
            this.name = name;
            this.description = description;
            this.unit_type = unit_type;
            this.start_bit = start_bit;
            this.number_of_bits = number_of_bits;
        }

        /**
         * Leaves number_of_bits at -1, so only the start bit is specified.
         */
        DataDescriptor(String name, String description, int unit_type, int start_bit) {
            this.name = name;
            this.description = description;
            this.unit_type = unit_type;
            this.start_bit = start_bit;
            this.number_of_bits = -1;
        }

        /**
         * Sets both start_bit and number_of_bits to -1, so the field carries only its name,
         * description and unit type.
         */
        DataDescriptor(String name, String description, int unit_type) {
            this.name = name;
            this.description = description;
            this.unit_type = unit_type;
            this.start_bit = -1;
            this.number_of_bits = -1;
        }
    }

    /**
     * Groups the fields decoded from one PID, kept in the order they were passed in.
     */
    static class PIDDescriptor {
        /**
         * List index matches argument position, so the first constructor argument sits at index 0.
         */
        ArrayList<DataDescriptor> data_desc_list = new ArrayList<>();
        /**
         * Defaults to 100 ms for every descriptor. No constructor changes it, so a different
         * interval must be assigned after construction.
         */
        int minimum_update_intervall_in_ms = 100;

        /**
         * Overloads exist for 1 through 16 fields and for 22, 24 and 27 fields; a PID with any
         * other field count has no matching constructor. Each overload only appends its arguments
         * in order, and a null argument is stored as given.
         */
        PIDDescriptor(DataDescriptor ddes_0) {
            data_desc_list.add(ddes_0);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1) {
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
        }

        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2) {
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
        }

        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13,DataDescriptor ddes_14){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
            data_desc_list.add(ddes_14);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13,DataDescriptor ddes_14,DataDescriptor ddes_15){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
            data_desc_list.add(ddes_14);
            data_desc_list.add(ddes_15);
        }
        /**
         * Jumps from 16 to 22 fields; there is no overload for 17 to 21.
         */
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13,DataDescriptor ddes_14,DataDescriptor ddes_15,DataDescriptor ddes_16,DataDescriptor ddes_17,DataDescriptor ddes_18,DataDescriptor ddes_19,DataDescriptor ddes_20,DataDescriptor ddes_21){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
            data_desc_list.add(ddes_14);
            data_desc_list.add(ddes_15);
            data_desc_list.add(ddes_16);
            data_desc_list.add(ddes_17);
            data_desc_list.add(ddes_18);
            data_desc_list.add(ddes_19);
            data_desc_list.add(ddes_20);
            data_desc_list.add(ddes_21);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13,DataDescriptor ddes_14,DataDescriptor ddes_15,DataDescriptor ddes_16,DataDescriptor ddes_17,DataDescriptor ddes_18,DataDescriptor ddes_19,DataDescriptor ddes_20,DataDescriptor ddes_21,DataDescriptor ddes_22,DataDescriptor ddes_23){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
            data_desc_list.add(ddes_14);
            data_desc_list.add(ddes_15);
            data_desc_list.add(ddes_16);
            data_desc_list.add(ddes_17);
            data_desc_list.add(ddes_18);
            data_desc_list.add(ddes_19);
            data_desc_list.add(ddes_20);
            data_desc_list.add(ddes_21);
            data_desc_list.add(ddes_22);
            data_desc_list.add(ddes_23);
        }
        PIDDescriptor(DataDescriptor ddes_0,DataDescriptor ddes_1,DataDescriptor ddes_2,DataDescriptor ddes_3,DataDescriptor ddes_4,DataDescriptor ddes_5,DataDescriptor ddes_6,DataDescriptor ddes_7,DataDescriptor ddes_8,DataDescriptor ddes_9,DataDescriptor ddes_10,DataDescriptor ddes_11,DataDescriptor ddes_12,DataDescriptor ddes_13,DataDescriptor ddes_14,DataDescriptor ddes_15,DataDescriptor ddes_16,DataDescriptor ddes_17,DataDescriptor ddes_18,DataDescriptor ddes_19,DataDescriptor ddes_20,DataDescriptor ddes_21,DataDescriptor ddes_22,DataDescriptor ddes_23,DataDescriptor ddes_24,DataDescriptor ddes_25,DataDescriptor ddes_26){
            data_desc_list.add(ddes_0);
            data_desc_list.add(ddes_1);
            data_desc_list.add(ddes_2);
            data_desc_list.add(ddes_3);
            data_desc_list.add(ddes_4);
            data_desc_list.add(ddes_5);
            data_desc_list.add(ddes_6);
            data_desc_list.add(ddes_7);
            data_desc_list.add(ddes_8);
            data_desc_list.add(ddes_9);
            data_desc_list.add(ddes_10);
            data_desc_list.add(ddes_11);
            data_desc_list.add(ddes_12);
            data_desc_list.add(ddes_13);
            data_desc_list.add(ddes_14);
            data_desc_list.add(ddes_15);
            data_desc_list.add(ddes_16);
            data_desc_list.add(ddes_17);
            data_desc_list.add(ddes_18);
            data_desc_list.add(ddes_19);
            data_desc_list.add(ddes_20);
            data_desc_list.add(ddes_21);
            data_desc_list.add(ddes_22);
            data_desc_list.add(ddes_23);
            data_desc_list.add(ddes_24);
            data_desc_list.add(ddes_25);
            data_desc_list.add(ddes_26);
        }
    }

    /**
     * Shared fallback descriptor with one 32-bit field named UNKNOWN and no bit range. Because it
     * is a single static instance, any change to its list or interval affects every PID that uses
     * it.
     */
    static final PIDDescriptor unknown_pid_descriptor = new PIDDescriptor(new DataDescriptor("UNKNOWN","Unknown PID", PID.GENERAL_32BIT_DATA));

    /**
     * Stores the node and service number; pid_map stays empty until scanPIDs is called.
     */
    public DiagnosService(ECUNode ecu,int service_id){
        this.ecu_node = ecu;
        this.service_id = service_id;
    }

    /**
     * Returns the raw service number, without the 0x40 reply bit.
     */
    public int getSID(){
        return service_id;
    }

    /**
     * Asks the node which PIDs this service supports, block by block, and registers each one. An
     * IOException from requestPIDDefinitions is not caught; entries added before it stay in
     * pid_map.
     */
    void scanPIDs() throws IOException {
        // Text list of the PIDs found, each in two-digit hex, built only for the debug log.
        String pid_s = "[ ";
        // A positive reply carries the service number with bit 0x40 set; for example, service 0x01
        // expects 0x41 in byte 0.
        int sid = service_id | 0x40;
        // Up to eight query blocks, i = 0x00, 0x20, ..., 0xE0, each covering PIDs i+1 to i+32. The
        // loop stops at the first missing or mismatched reply, so no later block is probed after
        // one fails.
        for (int i = 0x00; i <= 0xE0; i += 0x20) {
            ISO15765Message msg = requestPIDDefinitions(i);
            // A null reply ends the scan without error; blocks already read stay registered.
            if(msg == null){
                break;
            }
            byte[] data = msg.getData();
            // Byte 1 must echo the queried block start; otherwise the reply does not answer this
            // request and scanning stops.
            if((data[0] & 0xff) != sid || (data[1] & 0xff) != i){
                break;
            }
            // The four bitmap bytes normally start at index 2, right after the service byte and
            // the block byte.
            int data_p = 2;
            // For replies longer than 6 bytes the bitmap is taken from the last four bytes
            // instead; for example, an 8-byte reply is read from bytes 4 to 7.
            if(msg.getData().length > 6){
                data_p = msg.getData().length-4;
            }
            // Each set bit in the 4-byte bitmap marks a supported PID; the last PID of a block is skipped
            int p = 1 + i;
            for(int j=0;j<4;j++){
                int by = data[data_p+j] & 0xff;
                // Bits are read most significant first, so the PID number rises by one per bit
                // across all 32 bits.
                for(int k=7;k>=0;k--){
                    // The last PID of a block is not added even when its bit is set. Its bit does
                    // not decide whether the next block is queried; the loop moves on regardless.
                    if((by & (1 << k)) != 0 && p != ( 0x20 + i)){
                        pid_s += (String.format ("%02x", p)+" ");
                        // The descriptor is fetched from the subclass per PID at scan time. append
                        // suits this because p only rises within one scan.
                        pid_map.append(p,new PID(this,getPIDDescriptor(p),p));
                    }
                    p++;
                }
            }
        }
        pid_s += "]";
        // Logs the service number and node ID followed by the hex list, for example PIDS [ 01 03
        // 04 ].
        Log.d(TAG,"Service:" + service_id +" ECU:" + ecu_node.getNodeID() + " PIDS "+pid_s);
    }

    /**
     * Zero before scanPIDs has run.
     */
    public int getPIDCount(){
        return pid_map.size();
    }

    /**
     * Copies the registered PIDs into a new array in ascending PID order; the array is empty
     * before a scan.
     */
    public PID[] getAllPIDs(){
        PID[] result = new PID[pid_map.size()];
        for(int i = 0; i < pid_map.size() ; i++){
            result[i] = pid_map.valueAt(i);
        }
        return result;
    }

    /**
     * Returns null when the number was not registered by a scan.
     */
    public PID getPID(int pid){
        return pid_map.get(pid);
    }

    public ECUNode getECUNode(){
        return ecu_node;
    }

    /**
     * Subclasses send the support query for the block starting at pid and return its reply.
     * Returning null ends scanPIDs, and the reply data must begin with the reply service byte and
     * then the block number.
     */
    abstract ISO15765Message requestPIDDefinitions(int pid) throws  IOException;
    /**
     * Subclasses describe the fields of a PID here. scanPIDs calls it once per supported PID, and
     * unknown_pid_descriptor is available as a fallback.
     */
    abstract PIDDescriptor getPIDDescriptor(int pid);
}
