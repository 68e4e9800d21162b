/*
 * Defines the reply layouts and the request for diagnostic service 0x01 of one ECU. A static
 * table, filled once at class load, maps each PID to a PIDDescriptor. Its DataDescriptor fields
 * name, describe and type each value in the reply, some with a start and length and some by unit
 * type only. requestPIDDefinitions sends the PID as a single byte to the node over its connection
 * and returns the reply message. getPIDDescriptor resolves a PID against the table and falls back
 * to the inherited unknown_pid_descriptor. Neither method depends on the other having run.
 */
package com.elvanex.diagnos;

import android.util.SparseArray;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;

/**
 * Each instance is bound to one ECUNode by its constructor. pid_name_map is static and
 * package-visible, so every instance and any class in com.elvanex.diagnos see the same table.
 */
public class Service01 extends DiagnosService {

    private static final String TAG = "Service01";

    // PID -> descriptors of the data fields carried in its response
    static SparseArray<PIDDescriptor> pid_name_map = new SparseArray<>();
    static {
        // Entries are appended in ascending PID order, which lets SparseArray.append place each
        // key at the end of its sorted key array; a key lower than one already present would still
        // be stored, but through the slower sorted insertion. For 0x01 the count takes length 7 at
        // start 0. One-length flags follow at 7 to 10, 12 to 14 and 16 to 31, so starts 11 and 15
        // have no descriptor and the fields together span 0 to 31.
        pid_name_map.append(0x01, new PIDDescriptor(
                new DataDescriptor("DTC_CNT", "# of DTCs stored in this ECU",PID.GENERAL_8BIT_INT, 0, 7),

                new DataDescriptor("MIL","Malfunction Indicator Lamp (MIL) Status",PID.GENERAL_BIT_SWITCH,7,1),
                new DataDescriptor("MIS_SUP","Misfire monitoring supported",PID.GENERAL_BIT_SWITCH,8,1),
                new DataDescriptor("FUEL_SUP","Fuel system monitoring supported",PID.GENERAL_BIT_SWITCH,9,1),
                new DataDescriptor("CCM_SUP","Comprehensive component monitoring supported",PID.GENERAL_BIT_SWITCH,10,1),
                new DataDescriptor("MIS_RDY","Misfire monitoring ready",PID.GENERAL_BIT_SWITCH,12,1),
                new DataDescriptor("FUEL_RDY","Fuel system monitoring ready",PID.GENERAL_BIT_SWITCH,13,1),
                new DataDescriptor("CCM_RDY","Comprehensive component monitoring 6 ready",PID.GENERAL_BIT_SWITCH,14,1),

                new DataDescriptor("CAT_SUP","Catalyst monitoring supported",PID.GENERAL_BIT_SWITCH,16,1),
                new DataDescriptor("HCAT_SUP","Heated catalyst monitoring supported",PID.GENERAL_BIT_SWITCH,17,1),
                new DataDescriptor("EVAP_SUP","Evaporative system monitoring supported",PID.GENERAL_BIT_SWITCH,18,1),
                new DataDescriptor("AIR_SUP","Secondary air system monitoring supported",PID.GENERAL_BIT_SWITCH,19,1),
                new DataDescriptor("ACRF_SUP","A/C system refrigerant monitoring supported",PID.GENERAL_BIT_SWITCH,20,1),
                new DataDescriptor("O2S_SUP","Oxygen sensor monitoring supported",PID.GENERAL_BIT_SWITCH,21,1),
                new DataDescriptor("HTR_SUP","Oxygen sensor heater monitoring supported",PID.GENERAL_BIT_SWITCH,22,1),
                new DataDescriptor("EGR_SUP","EGR system monitoring supported",PID.GENERAL_BIT_SWITCH,23,1),
                new DataDescriptor("CAT_RDY","Catalyst monitoring ready",PID.GENERAL_BIT_SWITCH,24,1),
                new DataDescriptor("HCAT_RDY","Heated catalyst monitoring ready",PID.GENERAL_BIT_SWITCH,25,1),
                new DataDescriptor("EVAP_RDY","Evaporative system monitoring ready",PID.GENERAL_BIT_SWITCH,26,1),
                new DataDescriptor("AIR_RDY","Secondary air system monitoring ready",PID.GENERAL_BIT_SWITCH,27,1),
                new DataDescriptor("ACRF_RDY","A/C system refrigerant monitoring ready",PID.GENERAL_BIT_SWITCH,28,1),
                new DataDescriptor("O2S_RDY","Oxygen sensor monitoring ready",PID.GENERAL_BIT_SWITCH,29,1),
                new DataDescriptor("HTR_RDY","Oxygen sensor heater monitoring ready",PID.GENERAL_BIT_SWITCH,30,1),
                new DataDescriptor("EGR_RDY","EGR system monitoring ready",PID.GENERAL_BIT_SWITCH,31,1)
        ));

        // Three-argument form: the field is described only by its unit type, with no start or
        // length.
        pid_name_map.append(0x02, new PIDDescriptor(
                new DataDescriptor("DTCFRZF","DTC that caused required freeze frame data storage", PID.GENERAL_16BIT_INT)
        ));

        // Five one-length flags at starts 0 to 4, all under the FUELSYS1 prefix; nothing from
        // start 5 upwards is described for this PID.
        pid_name_map.append(0x03, new PIDDescriptor(
                new DataDescriptor("FUELSYS1.OL","Open loop - has not yet satisfied conditions to go closed loop", PID.GENERAL_BIT_SWITCH, 0, 1),
                new DataDescriptor("FUELSYS1.CL","Closed loop - using oxygen sensor(s) as feedback for fuel control", PID.GENERAL_BIT_SWITCH, 1, 1),
                new DataDescriptor("FUELSYS1.OL-Drive","Open loop due to driving conditions (e.g. power enrichment, deceleration enleanment)", PID.GENERAL_BIT_SWITCH, 2, 1),
                new DataDescriptor("FUELSYS1.OL-Fault","Open loop - due to detected system fault", PID.GENERAL_BIT_SWITCH, 3, 1),
                new DataDescriptor("FUELSYS1.CL-Fault","Closed loop, but fault with at least one oxygen sensor - may be using single oxygen sensor for fuel control", PID.GENERAL_BIT_SWITCH, 4, 1)
        ));

        // UNIT_PERCENT is reused by many single-field PIDs below, namely 0x11, 0x2C to 0x2F, 0x43,
        // 0x45, 0x47 to 0x4C, 0x52 and 0x5A, so a change to how that unit type is handled reaches
        // all of them at once.
        pid_name_map.append(0x04, new PIDDescriptor(
                new DataDescriptor("LOAD_PCT","Calculated LOAD", PID.UNIT_PERCENT)
        ));

        // UNIT_TEMPERATURE also types the IAT field under 0x0F and under 0x46.
        pid_name_map.append(0x05, new PIDDescriptor(
                new DataDescriptor("ECT","Engine Coolant Temperature", PID.UNIT_TEMPERATURE)
        ));

        // PIDs 0x06 to 0x09 each carry two banks in two length-8 fields at starts 0 and 8. Banks 1
        // and 3 sit in 0x06 and 0x07, and banks 2 and 4 in 0x08 and 0x09, with short-term trim in
        // the even PID and long-term trim in the odd one.
        pid_name_map.append(0x06, new PIDDescriptor(
                new DataDescriptor("SHRTFT1","Short Term Fuel Trim - Bank 1", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("SHRTFT3","Short Term Fuel Trim - Bank 3", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x07, new PIDDescriptor(
                new DataDescriptor("LONGFT1", "Long Term Fuel Trim – Bank 1", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("LONGFT3", "Long Term Fuel Trim – Bank 3", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x08, new PIDDescriptor(
                new DataDescriptor("SHRTFT2","Short Term Fuel Trim - Bank 2", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("SHRTFT4","Short Term Fuel Trim - Bank 4", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x09, new PIDDescriptor(
                new DataDescriptor("LONGFT2", "Long Term Fuel Trim – Bank 2", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("LONGFT4", "Long Term Fuel Trim – Bank 4", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));

        // FRP also names the single field of 0x22, 0x23 and 0x59, and the unit type differs
        // between 0x0A, 0x22 and 0x23. A field name therefore does not identify a PID or its unit
        // type, and lookups in this table go by PID key.
        pid_name_map.append(0x0A, new PIDDescriptor(
                new DataDescriptor("FRP","Fuel Rail Pressure", PID.UNIT_KPA_FACTOR4)
        ));

        // UNIT_KPA_FACTOR1 is also used by BARO under 0x33 and by MIMA_VAL, the length-8 field at
        // start 24 of 0x4F.
        pid_name_map.append(0x0B, new PIDDescriptor(
                new DataDescriptor("MAP","Intake Manifold Absolute Pressure", PID.UNIT_KPA_FACTOR1)
        ));

        // RPM here, VSS under 0x0D and SPARKADV under 0x0E each use a unit type that no other PID
        // in the table shares.
        pid_name_map.append(0x0C, new PIDDescriptor(
                new DataDescriptor("RPM","Engine RPM", PID.UNIT_RPM)
        ));

        pid_name_map.append(0x0D, new PIDDescriptor(
                new DataDescriptor("VSS","Vehicle Speed Sensor", PID.UNIT_KM_PER_H)
        ));

        pid_name_map.append(0x0E, new PIDDescriptor(
                new DataDescriptor("SPARKADV","Ignition Timing Advance for #1 Cylinder", PID.UNIT_DEGREE)
        ));

        pid_name_map.append(0x0F, new PIDDescriptor(
                new DataDescriptor("IAT","Intake Air Temperature", PID.UNIT_TEMPERATURE)
        ));

        // UNIT_G_PER_S here is a different unit type from UNIT_G_PER_S_F10, which 0x50 uses for
        // the maximum flow rate, so the two are typed separately.
        pid_name_map.append(0x10, new PIDDescriptor(
                new DataDescriptor("MAF","Air Flow Rate from Mass Air A, B Flow Sensor", PID.UNIT_G_PER_S)
        ));

        pid_name_map.append(0x11, new PIDDescriptor(
                new DataDescriptor("TP","Absolute Throttle Position", PID.UNIT_PERCENT)
        ));

        // Three one-length flags at starts 0, 1 and 2; nothing from start 3 upwards has a
        // descriptor for this PID.
        pid_name_map.append(0x12, new PIDDescriptor(
                new DataDescriptor("AIR_STAT.UPS","Upstream of first catalytic converter", PID.GENERAL_BIT_SWITCH, 0, 1),
                new DataDescriptor("AIR_STAT.DNS","Downstream of first catalytic converter inlet", PID.GENERAL_BIT_SWITCH, 1, 1),
                new DataDescriptor("AIR_STAT.OFF","Atmosphere / off", PID.GENERAL_BIT_SWITCH, 2, 1)
        ));

        // Eight one-length flags fill starts 0 to 7, four per bank in sensor order. The names
        // O2S11, O2S12, O2S21 and O2S22 recur under 0x1D at other starts; O2S21, for example, is
        // at 4 here and at 2 there. Code that matches fields by name must therefore also know the
        // PID.
        pid_name_map.append(0x13, new PIDDescriptor(
                new DataDescriptor("O2S11","Bank 1 - Sensor 1 present at that location", PID.GENERAL_BIT_SWITCH, 0, 1),
                new DataDescriptor("O2S12","Bank 1 - Sensor 2 present at that location", PID.GENERAL_BIT_SWITCH, 1, 1),
                new DataDescriptor("O2S13","Bank 1 - Sensor 3 present at that location", PID.GENERAL_BIT_SWITCH, 2, 1),
                new DataDescriptor("O2S14","Bank 1 - Sensor 4 present at that location", PID.GENERAL_BIT_SWITCH, 3, 1),
                new DataDescriptor("O2S21","Bank 2 - Sensor 1 present at that location", PID.GENERAL_BIT_SWITCH, 4, 1),
                new DataDescriptor("O2S22","Bank 2 - Sensor 2 present at that location", PID.GENERAL_BIT_SWITCH, 5, 1),
                new DataDescriptor("O2S23","Bank 2 - Sensor 3 present at that location", PID.GENERAL_BIT_SWITCH, 6, 1),
                new DataDescriptor("O2S24","Bank 2 - Sensor 4 present at that location", PID.GENERAL_BIT_SWITCH, 7, 1)
        ));


        // Two length-8 fields whose unit types differ (UNIT_SENSOR_VOLT, then UNIT_SIGNED_PERCENT),
        // so the two halves of one reply are described differently. PIDs 0x15 to 0x1B repeat this
        // layout and differ only in the name suffix.
        pid_name_map.append(0x14, new PIDDescriptor(
                new DataDescriptor("O2Sv1","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv1","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));

        // The trailing number of each name equals the PID minus 0x13: 0x14 gives v1, 0x15 gives v2
        // and 0x1B gives v8.
        pid_name_map.append(0x15, new PIDDescriptor(
                new DataDescriptor("O2Sv2","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv2","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x16, new PIDDescriptor(
                new DataDescriptor("O2Sv3","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv3","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x17, new PIDDescriptor(
                new DataDescriptor("O2Sv4","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv4","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x18, new PIDDescriptor(
                new DataDescriptor("O2Sv5","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv5","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x19, new PIDDescriptor(
                new DataDescriptor("O2Sv6","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv6","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x1A, new PIDDescriptor(
                new DataDescriptor("O2Sv7","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv7","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x1B, new PIDDescriptor(
                new DataDescriptor("O2Sv8","Oxygen Sensor Output Voltage", PID.UNIT_SENSOR_VOLT, 0, 8),
                new DataDescriptor("SHRTFTv8","Short Term Fuel Trim (Bx-Sy)", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));

        // OBDSUP_ENUM here and FUEL_TYPE_ENUM under 0x51 are the only unit types with ENUM in
        // their name. The table records just the type tag, not the values it can take.
        pid_name_map.append(0x1C, new PIDDescriptor(
                new DataDescriptor("OBDSUP","OBD requirements to which vehicle is designed", PID.OBDSUP_ENUM)
        ));

        // The same eight one-length flags at starts 0 to 7 as 0x13. Here the names run O2S11,
        // O2S12, O2S21, O2S22, O2S31, O2S32, O2S33 and O2S34 in start order.
        pid_name_map.append(0x1D, new PIDDescriptor(
                new DataDescriptor("O2S11","Bank 1 - Sensor 1 present at that location", PID.GENERAL_BIT_SWITCH, 0, 1),
                new DataDescriptor("O2S12","Bank 1 - Sensor 2 present at that location", PID.GENERAL_BIT_SWITCH, 1, 1),
                new DataDescriptor("O2S21","Bank 2 - Sensor 3 present at that location", PID.GENERAL_BIT_SWITCH, 2, 1),
                new DataDescriptor("O2S22","Bank 2 - Sensor 4 present at that location", PID.GENERAL_BIT_SWITCH, 3, 1),
                new DataDescriptor("O2S31","Bank 3 - Sensor 1 present at that location", PID.GENERAL_BIT_SWITCH, 4, 1),
                new DataDescriptor("O2S32","Bank 3 - Sensor 2 present at that location", PID.GENERAL_BIT_SWITCH, 5, 1),
                new DataDescriptor("O2S33","Bank 4 - Sensor 3 present at that location", PID.GENERAL_BIT_SWITCH, 6, 1),
                new DataDescriptor("O2S34","Bank 4 - Sensor 4 present at that location", PID.GENERAL_BIT_SWITCH, 7, 1)
        ));

        // The only GENERAL_BIT_SWITCH field in the table given without a start and length. Unlike
        // the flags of 0x01, 0x03, 0x12, 0x13, 0x1D and 0x41, it has no position set here.
        pid_name_map.append(0x1E, new PIDDescriptor(
                new DataDescriptor("PTO_STAT","Auxiliary Input Status", PID.GENERAL_BIT_SWITCH)
        ));
        pid_name_map.append(0x1F, new PIDDescriptor(
                new DataDescriptor("RUNTM","Time Since Engine Start", PID.UNIT_SECONDS)
        ));
        // There is no entry for 0x20 or 0x40, so getPIDDescriptor returns unknown_pid_descriptor
        // for them even though the PIDs around them are described.
        pid_name_map.append(0x21, new PIDDescriptor(
                new DataDescriptor("MIL_DIST","Distance Travelled While MIL is Activated", PID.UNIT_SECONDS)
        ));
        pid_name_map.append(0x22, new PIDDescriptor(
                new DataDescriptor("FRP","Fuel Rail Pressure relative to manifold vacuum", PID.UNIT_KPA_FACTOR0079)
        ));
        // 0x59 repeats this entry with the same name, description and UNIT_KPA_FACTOR10. The two
        // PIDs resolve to descriptors with the same contents but to separate objects.
        pid_name_map.append(0x23, new PIDDescriptor(
                new DataDescriptor("FRP","Fuel Rail Pressure", PID.UNIT_KPA_FACTOR10)
        ));
        // Two length-16 fields at 0 and 16. PIDs 0x25 to 0x2B repeat this layout. PIDs 0x34 to
        // 0x3B use the same layout with UNIT_MA_SIGNED_D128 in place of UNIT_VOLT_DIV8 for the
        // second field.
        pid_name_map.append(0x24, new PIDDescriptor(
                new DataDescriptor("EQ_RATv1","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv1","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        // The number after EQ_RATv and O2Sv equals the PID minus 0x23: 0x24 gives 1, 0x25 gives 2
        // and 0x2B gives 8.
        pid_name_map.append(0x25, new PIDDescriptor(
                new DataDescriptor("EQ_RATv2","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv2","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x26, new PIDDescriptor(
                new DataDescriptor("EQ_RATv3","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv3","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x27, new PIDDescriptor(
                new DataDescriptor("EQ_RATv4","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv4","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x28, new PIDDescriptor(
                new DataDescriptor("EQ_RATv5","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv5","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x29, new PIDDescriptor(
                new DataDescriptor("EQ_RATv6","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv6","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x2A, new PIDDescriptor(
                new DataDescriptor("EQ_RATv7","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv7","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x2B, new PIDDescriptor(
                new DataDescriptor("EQ_RATv8","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv8","Oxygen Sensor Voltage (Bx-Sy)", PID.UNIT_VOLT_DIV8, 16, 16)
        ));
        pid_name_map.append(0x2C, new PIDDescriptor(
                new DataDescriptor("EGR_PCT","Commanded EGR", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x2D, new PIDDescriptor(
                new DataDescriptor("EGR_ERR","EGR Error", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x2E, new PIDDescriptor(
                new DataDescriptor("EVAP_PCT","Commanded Evaporative Purge", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x2F, new PIDDescriptor(
                new DataDescriptor("FLI","Fuel Level Input", PID.UNIT_PERCENT)
        ));
        // Typed GENERAL_8BIT_DATA, a different tag from GENERAL_8BIT_INT, which types the count in
        // 0x01 and MER_VAL in 0x4F.
        pid_name_map.append(0x30, new PIDDescriptor(
                new DataDescriptor("WARM_UPS","Number of warm-ups since diagnostic trouble codes cleared", PID.GENERAL_8BIT_DATA)
        ));
        // UNIT_KM appears only in this entry.
        pid_name_map.append(0x31, new PIDDescriptor(
                new DataDescriptor("CLR_DIST","Distance since diagnostic trouble codes cleared", PID.UNIT_KM)
        ));
        // The name EVAP_VP returns under 0x54 with UNIT_PA_SIGNED in place of UNIT_KPA_SIGNED025.
        // 0x53 uses EVAP_VPA with a third type, UNIT_KPA_DIV0005, so each vapour-pressure PID has
        // its own unit type.
        pid_name_map.append(0x32, new PIDDescriptor(
                new DataDescriptor("EVAP_VP","Evap System Vapour Pressure", PID.UNIT_KPA_SIGNED025)
        ));
        pid_name_map.append(0x33, new PIDDescriptor(
                new DataDescriptor("BARO","Barometric Pressure", PID.UNIT_KPA_FACTOR1)
        ));
        // The number after EQ_RATv and O2Sv equals the PID minus 0x33, so 0x34 gives 1 and 0x3B
        // gives 8. These names are the same ones used under 0x24 to 0x2B, and O2Sv1 to O2Sv8 also
        // appear under 0x14 to 0x1B.
        pid_name_map.append(0x34, new PIDDescriptor(
                new DataDescriptor("EQ_RATv1","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv1","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x35, new PIDDescriptor(
                new DataDescriptor("EQ_RATv2","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv2","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x36, new PIDDescriptor(
                new DataDescriptor("EQ_RATv3","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv3","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x37, new PIDDescriptor(
                new DataDescriptor("EQ_RATv4","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv4","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x38, new PIDDescriptor(
                new DataDescriptor("EQ_RATv5","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv5","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x39, new PIDDescriptor(
                new DataDescriptor("EQ_RATv6","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv6","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x3A, new PIDDescriptor(
                new DataDescriptor("EQ_RATv7","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv7","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        pid_name_map.append(0x3B, new PIDDescriptor(
                new DataDescriptor("EQ_RATv8","Equivalence Ratio (lambda) (Bx-Sy)", PID.UNIT_LAMBDA_DIV2, 0, 16),
                new DataDescriptor("O2Sv8","Oxygen Sensor Current (Bx-Sy)", PID.UNIT_MA_SIGNED_D128, 16, 16)
        ));
        // 0x3C to 0x3F share UNIT_TEMP_FACTOR01, and the two digits in each name give bank then
        // sensor. The PIDs run bank 1 sensor 1, bank 2 sensor 1, bank 1 sensor 2, then bank 2
        // sensor 2, so PID order is not grouped by bank.
        pid_name_map.append(0x3C, new PIDDescriptor(
                new DataDescriptor("CATEMP11","Catalyst Temperature Bank 1, Sensor 1", PID.UNIT_TEMP_FACTOR01)
        ));
        pid_name_map.append(0x3D, new PIDDescriptor(
                new DataDescriptor("CATEMP21","Catalyst Temperature Bank 2, Sensor 1", PID.UNIT_TEMP_FACTOR01)
        ));
        pid_name_map.append(0x3E, new PIDDescriptor(
                new DataDescriptor("CATEMP12","Catalyst Temperature Bank 1, Sensor 2", PID.UNIT_TEMP_FACTOR01)
        ));
        pid_name_map.append(0x3F, new PIDDescriptor(
                new DataDescriptor("CATEMP22","Catalyst Temperature Bank 2, Sensor 2", PID.UNIT_TEMP_FACTOR01)
        ));
        // Starts follow 0x01 from 8 upwards: flags sit at 8 to 13 and at 16 to 31, leaving starts
        // 0 to 7, 14 and 15 undescribed. Starts 16 to 23 carry the _ENA names and 24 to 31 the
        // CMPL names, matching the _SUP and _RDY split that 0x01 uses over the same starts.
        pid_name_map.append(0x41, new PIDDescriptor(
                new DataDescriptor("MIS_ENA","Misfire monitoring enabled", PID.GENERAL_BIT_SWITCH, 8, 1),
                new DataDescriptor("FUEL_ENA","Fuel system monitoring enabled", PID.GENERAL_BIT_SWITCH, 9, 1),
                new DataDescriptor("CCM_ENA\t","Comprehensive component monitoring enabled", PID.GENERAL_BIT_SWITCH, 10, 1),
                new DataDescriptor("MIS_CMPL","Misfire monitoring completed", PID.GENERAL_BIT_SWITCH, 11, 1),
                new DataDescriptor("FUELCMPL","Fuel system monitoring completed", PID.GENERAL_BIT_SWITCH, 12, 1),
                new DataDescriptor("CCM_CMPL","Comprehensive component monitoring completed", PID.GENERAL_BIT_SWITCH, 13, 1),
                new DataDescriptor("CAT_ENA","Catalyst monitoring", PID.GENERAL_BIT_SWITCH, 16, 1),
                new DataDescriptor("HCAT_ENA","Heated catalyst monitoring", PID.GENERAL_BIT_SWITCH, 17, 1),
                new DataDescriptor("EVAP_ENA","Evaporative system monitoring", PID.GENERAL_BIT_SWITCH, 18, 1),
                new DataDescriptor("AIR_ENA","Secondary air system monitoring", PID.GENERAL_BIT_SWITCH, 19, 1),
                new DataDescriptor("ACRF_ENA","A/C system refrigerant monitoring", PID.GENERAL_BIT_SWITCH, 20, 1),
                new DataDescriptor("O2S_ENA","Oxygen sensor monitoring", PID.GENERAL_BIT_SWITCH, 21, 1),
                new DataDescriptor("HTR_ENA","Oxygen sensor heater monitoring", PID.GENERAL_BIT_SWITCH, 22, 1),
                new DataDescriptor("EGR_ENA","EGR system monitoring", PID.GENERAL_BIT_SWITCH, 23, 1),
                new DataDescriptor("CAT_CMPL","Catalyst monitoring completed", PID.GENERAL_BIT_SWITCH, 24, 1),
                new DataDescriptor("HCATCMPL","Heated catalyst monitoring completed", PID.GENERAL_BIT_SWITCH, 25, 1),
                new DataDescriptor("EVAPCMPL","Evaporative system monitoring completed", PID.GENERAL_BIT_SWITCH, 26, 1),
                new DataDescriptor("AIR_CMPL","Secondary air system monitoring completed", PID.GENERAL_BIT_SWITCH, 27, 1),
                new DataDescriptor("ACRFCMPL","A/C system refrigerant monitoring completed", PID.GENERAL_BIT_SWITCH, 28, 1),
                new DataDescriptor("O2S_CMPL","Oxygen sensor monitoring completed", PID.GENERAL_BIT_SWITCH, 29, 1),
                new DataDescriptor("HTR_CMPL","Oxygen sensor heater monitoring completed", PID.GENERAL_BIT_SWITCH, 30, 1),
                new DataDescriptor("EGR_CMPL","EGR system monitoring completed", PID.GENERAL_BIT_SWITCH, 31, 1)
        ));
        pid_name_map.append(0x42, new PIDDescriptor(
                new DataDescriptor("VPWR","Control module voltage", PID.UNIT_VOLT_FACTOR001)
        ));
        pid_name_map.append(0x43, new PIDDescriptor(
                new DataDescriptor("LOAD_ABS","Absolute Load Value", PID.UNIT_PERCENT)
        ));
        // UNIT_LAMBDA_DIV2 appears here as a lone field with no start or length. 0x24 to 0x2B and
        // 0x34 to 0x3B use the same type for a length-16 field at start 0.
        pid_name_map.append(0x44, new PIDDescriptor(
                new DataDescriptor("EQ_RAT","Commanded Equivalence Ratio", PID.UNIT_LAMBDA_DIV2)
        ));
        pid_name_map.append(0x45, new PIDDescriptor(
                new DataDescriptor("TP_R","Relative Throttle Position", PID.UNIT_PERCENT)
        ));
        // The name IAT is shared with 0x0F, which also uses UNIT_TEMPERATURE, so only the PID key
        // and the description separate the two.
        pid_name_map.append(0x46, new PIDDescriptor(
                new DataDescriptor("IAT","Ambient air temperature", PID.UNIT_TEMPERATURE)
        ));
        pid_name_map.append(0x47, new PIDDescriptor(
                new DataDescriptor("TP_B","Absolute Throttle Position B", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x48, new PIDDescriptor(
                new DataDescriptor("TP_C","Absolute Throttle Position C", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x49, new PIDDescriptor(
                new DataDescriptor("APP_D","Accelerator Pedal Position D", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x4A, new PIDDescriptor(
                new DataDescriptor("APP_E","Accelerator Pedal Position E", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x4B, new PIDDescriptor(
                new DataDescriptor("APP_F","Accelerator Pedal Position F", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x4C, new PIDDescriptor(
                new DataDescriptor("TAC_PCT","Commanded Throttle Actuator Control", PID.UNIT_PERCENT)
        ));
        // 0x4D and 0x4E are the only entries typed UNIT_MINUTE.
        pid_name_map.append(0x4D, new PIDDescriptor(
                new DataDescriptor("MIL_TIME","Time run by the engine while MIL is activated", PID.UNIT_MINUTE)
        ));
        pid_name_map.append(0x4E, new PIDDescriptor(
                new DataDescriptor("CLR_TIME","Time since diagnostic trouble codes cleared", PID.UNIT_MINUTE)
        ));
        // Four length-8 fields at 0, 8, 16 and 24, each with its own unit type.
        pid_name_map.append(0x4F, new PIDDescriptor(
                new DataDescriptor("MER_VAL","Maximum value for Equivalence Ratio", PID.GENERAL_8BIT_INT, 0, 8),
                new DataDescriptor("MOV_VAL","Maximum value for Oxygen Sensor Voltage", PID.UNIT_VOLTAGE, 8, 8),
                new DataDescriptor("MOC_VAL","Maximum value for Oxygen Sensor Current", PID.UNIT_MA, 16, 8),
                new DataDescriptor("MIMA_VAL","Maximum value for Intake Manifold Absolute Pressure", PID.UNIT_KPA_FACTOR1, 24, 8)
        ));
        pid_name_map.append(0x50, new PIDDescriptor(
                new DataDescriptor("MARSMS","Maximum value for Air Flow Rate from Mass Air Flow Sensor", PID.UNIT_G_PER_S_F10)
        ));
        pid_name_map.append(0x51, new PIDDescriptor(
                new DataDescriptor("FUEL_TYP","Type of fuel currently being utilized by the vehicle", PID.FUEL_TYPE_ENUM)
        ));
        pid_name_map.append(0x52, new PIDDescriptor(
                new DataDescriptor("ALCH_PCT","Alcohol Fuel Percentage", PID.UNIT_PERCENT)
        ));
        pid_name_map.append(0x53, new PIDDescriptor(
                new DataDescriptor("EVAP_VPA","Absolute Evap System Vapour Pressure", PID.UNIT_KPA_DIV0005)
        ));
        pid_name_map.append(0x54, new PIDDescriptor(
                new DataDescriptor("EVAP_VP","Evap System Vapour Pressure", PID.UNIT_PA_SIGNED)
        ));
        // PIDs 0x55 to 0x58 follow the fuel-trim pattern of 0x06 to 0x09, with two length-8 fields
        // at 0 and 8. Banks 1 and 3 sit in 0x55 and 0x56 and banks 2 and 4 in 0x57 and 0x58, but
        // here short term is in the odd PID and long term in the even one.
        pid_name_map.append(0x55, new PIDDescriptor(
                new DataDescriptor("STSO2FT1","Short Term Secondary O2 Sensor Fuel Trim – Bank 1", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("STSO2FT3","Short Term Secondary O2 Sensor Fuel Trim – Bank 3", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x56, new PIDDescriptor(
                new DataDescriptor("LGSO2FT1","Long Term Secondary O2 Sensor Fuel Trim – Bank 1", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("LGSO2FT3","Long Term Secondary O2 Sensor Fuel Trim – Bank 3", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x57, new PIDDescriptor(
                new DataDescriptor("STSO2FT2","Short Term Secondary O2 Sensor Fuel Trim – Bank 2", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("STSO2FT4","Short Term Secondary O2 Sensor Fuel Trim – Bank 4", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x58, new PIDDescriptor(
                new DataDescriptor("LGSO2FT2", "Long Term Secondary O2 Sensor Fuel Trim – Bank 2", PID.UNIT_SIGNED_PERCENT, 0, 8),
                new DataDescriptor("LGSO2FT4", "Long Term Secondary O2 Sensor Fuel Trim – Bank 4", PID.UNIT_SIGNED_PERCENT, 8, 8)
        ));
        pid_name_map.append(0x59, new PIDDescriptor(
                new DataDescriptor("FRP","Fuel Rail Pressure", PID.UNIT_KPA_FACTOR10)
        ));
        // The last and highest key, so any PID above 0x5A, as well as 0x00, resolves to
        // unknown_pid_descriptor.
        pid_name_map.append(0x5A, new PIDDescriptor(
                new DataDescriptor("APP_R","Relative Accelerator Pedal Position", PID.UNIT_PERCENT)
        ));
    }

    /**
     * Java initializes the class before creating its first instance, so the static initializer has
     * completed before this constructor runs and the table is full for every Service01.
     */
    public Service01(ECUNode node) {
        // Passes 0x01 as the service number. requestPIDDefinitions passes a literal 1 rather than
        // reading this value back, so the two stay consistent only if edited together.
        super(node, 0x01);
    }

    /**
     * Sends the PID whether or not pid_name_map has an entry for it, so a query for 0x20 still
     * goes to the node.
     */
    @Override
    ISO15765Message requestPIDDefinitions(int pid) throws IOException {
        // The cast keeps only the low 8 bits: pid 0x0C gives the payload {0x0C}, and 0x10C would
        // give the same byte. A distinct request therefore needs a value from 0x00 to 0xFF.
        byte[] payload ={(byte)pid};
        // Addresses the request to this node's ID under service 1 with the one-byte payload and
        // returns the resulting message directly. An IOException from the connection is not caught
        // here and reaches the caller.
        return ecu_node.connection.requestResponse(ecu_node.getNodeID(), 1, payload);
    }

    /**
     * A pure table lookup with no connection traffic, so it can run before, or without, any
     * request to the node.
     */
    @Override
    PIDDescriptor getPIDDescriptor(int pid) {
        // For 0x0C this returns the RPM descriptor; for a key that was never appended, such as
        // 0x20, SparseArray.get returns null.
        PIDDescriptor pid_desc = pid_name_map.get(pid);
        // Substitutes the inherited unknown_pid_descriptor for that null, so callers receive that
        // object in place of a missing entry.
        return pid_desc != null ? pid_desc : unknown_pid_descriptor;
    }

}
