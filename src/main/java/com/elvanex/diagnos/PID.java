/*
 * Reads one PID from an ECU through its diagnostic service and turns the reply bytes into values
 * for each signal. Each signal's DataDescriptor picks a bit field of the cached reply in
 * getLongData and a unit type. getRealValue scales that field, getUnitText names its unit, and
 * getFormatedData combines them into display text or an enum label. read() sends the PID byte over
 * the service's connection and strips the two-byte reply header. getLongData calls it only when
 * nothing is cached or the cache is older than the descriptor's minimum interval, so all signals
 * of one PID share a single reply.
 */
package com.elvanex.diagnos;

import android.util.Log;

import com.elvanex.diagnos.iso15765.ISO15765Message;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Parameter ID
 */
public class PID {
	private final static String TAG = "J1979PID";
	
	DiagnosService service;
	/**
	 * Supplies the signal descriptors and minimum_update_intervall_in_ms, the cache lifetime used
	 * in getLongData. The list order of the descriptors defines the indices that the int overloads
	 * use.
	 */
	private DiagnosService.PIDDescriptor pid_descriptor;
	private int pid_id;
	/**
	 * Set by read() whenever the connection returns any reply, before that reply is validated.
	 */
	private long last_update_time_in_ms;
	/**
	 * Payload of the last reply with the response code and PID byte removed, shared by every
	 * signal of this PID. It is null before the first read or after a rejected reply, which makes
	 * the next value lookup send a new request.
	 */
	private byte[] last_read_data;
	
	
	/**
	 * Values of DataDescriptor.unit_type. Each one picks a masking and scaling rule in
	 * getRealValue and a unit text in getUnitText; the bit switch, generic and enum types also get
	 * their own format in getFormatedData.
	 */
	public final static int GENERAL_BIT_SWITCH = 0;
	public final static int GENERAL_8BIT_DATA = 1;
	public final static int GENERAL_16BIT_DATA = 2;
	public final static int GENERAL_32BIT_DATA = 3;
	
	public final static int GENERAL_8BIT_INT = 4;
	public final static int GENERAL_16BIT_INT = 5;
	public final static int GENERAL_32BIT_INT = 6;
	
	public final static int UNIT_PERCENT = 7;
	public final static int UNIT_TEMPERATURE = 8;
	public final static int UNIT_SIGNED_PERCENT = 9;
	
	public final static int UNIT_RPM = 10;
	public final static int UNIT_KPA_FACTOR1 = 11;	// 1 = 1, no offset
	public final static int UNIT_KPA_FACTOR4 = 12;	// 1 = 4, no offset
	public final static int UNIT_KM_PER_H = 13;
	public final static int UNIT_DEGREE = 14;
	public final static int UNIT_G_PER_S = 15;
	public final static int UNIT_SENSOR_VOLT = 16;
	public final static int UNIT_SECONDS = 17;
	public final static int UNIT_KM = 18;
	public final static int UNIT_KPA_FACTOR0079 = 19;
	public final static int UNIT_KPA_FACTOR10 = 20;
	public final static int UNIT_LAMBDA_DIV2 = 21;  // 2(N/65535) = lambda
	public final static int UNIT_VOLT_DIV8 = 22;   // 8(N/65535) = Volts
	public final static int UNIT_KPA_SIGNED025 = 23;	// Signed 16 bit, factor 0.25/lsb
	public final static int UNIT_MA_SIGNED_D128 = 24; // milli-amperes, signed 16 bit, 128(N/32768)
	public final static int UNIT_TEMP_FACTOR01 = 25;
	public final static int UNIT_VOLT_FACTOR001 = 26;
	public final static int UNIT_MINUTE = 27;
	public final static int UNIT_VOLTAGE = 28;
	public final static int UNIT_MA = 29;			// milli-amperes
	public final static int UNIT_G_PER_S_F10 = 30;
	public final static int FUEL_TYPE_ENUM = 31;
	public final static int UNIT_KPA_DIV0005 = 32;	// Factor 0.005kPA, no offset
	public final static int UNIT_PA_SIGNED = 33;	// 16 bit signed two complement number, all values are pa
	public final static int OBDSUP_ENUM = 34;
	

	
	/**
	 * Sends nothing; the first request happens on the first value or text lookup through
	 * getLongData.
	 */
	PID(DiagnosService service, DiagnosService.PIDDescriptor pid_descriptor, int pid_id) {
		this.service = service;
		this.pid_descriptor = pid_descriptor;
		this.pid_id = pid_id;
	}
	
	
	/**
	 * Returns identifier for this Parameter ID (PID)
	 * @return PID identifier
	 */
	public int getID() {
		return pid_id;
	}
	
	
	public DiagnosService getService() {
		return service;
	}

	/**
	 * Returns the name of all signals that is available to read on this PID
	 * @return An array of signal names
	 */
	public String[] getSignalList() {
		// Names come out in data_desc_list order, so position i here matches idx in getSignalName,
		// getRealValue(int) and the other index-based getters.
		String[] res = new String[pid_descriptor.data_desc_list.size()];		
		int i = 0;
		for (DiagnosService.DataDescriptor dd : pid_descriptor.data_desc_list) {
			res[i++] = dd.name;
		}			
		return res;
	}
	
	public int getSignalCount() {
		return pid_descriptor.data_desc_list.size();
	}

	public String getSignalName(int idx) {
		return pid_descriptor.data_desc_list.get(idx).name;
	}
	
	public String getSignalDescription(int idx) {
		return pid_descriptor.data_desc_list.get(idx).description;
	}

	/**
	 * Linear search by exact, case-sensitive name. With duplicate names the first descriptor wins,
	 * and null is returned when no name matches.
	 */
	DiagnosService.DataDescriptor getDataDescriptor(String signal_name) {
		for (DiagnosService.DataDescriptor dd : pid_descriptor.data_desc_list) {
			if (dd.name.equals(signal_name))
				return dd;
		}
		return null;
	}
	
	/**
	 * Reads the real value of a signal
	 * @param signal_name Name of signal to read
	 * @return Phisical value of the signal in its's reading context
	 * @throws IOException If an IO error occour during communication with the OBD interface
	 */
	public double getRealValue(String signal_name) throws IOException {
		DiagnosService.DataDescriptor data_desc = getDataDescriptor(signal_name);
		// An unknown name yields 0, which callers cannot tell apart from a real reading of 0.
		if (data_desc == null)
			return 0;
		return getRealValue(data_desc);
	}
	
	public double getRealValue(int idx) throws IOException {
		// Out-of-range indices are passed straight to data_desc_list.get.
		return getRealValue(pid_descriptor.data_desc_list.get(idx));
	}

	public String getSignalUnit(String signal_name) {
		DiagnosService.DataDescriptor data_desc = this.getDataDescriptor(signal_name);
		// Unknown names give null, while known unitless types give an empty string.
		if (data_desc == null)
			return null;
		return getUnitText(data_desc);
	}

	public String getSignalUnit(int idx) {
		return getUnitText(pid_descriptor.data_desc_list.get(idx));
	}
	
	/**
	 * Takes the bit field from getLongData, masks it to the width its unit type expects and scales
	 * it. Types not listed end at the final return with the field unchanged.
	 */
	private double getRealValue(DiagnosService.DataDescriptor desc) throws IOException {
		long raw_data = getLongData(desc);
		switch(desc.unit_type) {
		case GENERAL_BIT_SWITCH:
			// Only the lowest bit counts, so a field of 0x02 reads as 0.
			return raw_data & 1;

		// These types return the unscaled low byte, so 0x7B gives 123.
		case GENERAL_8BIT_INT:
		case GENERAL_8BIT_DATA:
		case UNIT_KPA_FACTOR1:
		case UNIT_KM_PER_H:
		case UNIT_VOLTAGE:
		case UNIT_MA:
		case FUEL_TYPE_ENUM:
		case OBDSUP_ENUM:
			return raw_data & 0xFF;

		// Unscaled 16-bit types: bytes 01 2C give 300.
		case GENERAL_16BIT_INT:
		case GENERAL_16BIT_DATA:
		case UNIT_SECONDS:
		case UNIT_KM:
		case UNIT_MINUTE:
			return raw_data & 0xFFFF;

		case UNIT_RPM:
			// Quarter revolutions per count: 0x1AF8 = 6904 gives 1726 rpm.
			return (double)(raw_data & 0xFFFF)  / 4.0;

		case UNIT_KPA_FACTOR4:
			// Four kPa per count, so 0xFF gives 1020.
			return (raw_data & 0xFF) * 4;

		case UNIT_SIGNED_PERCENT:
			// Offset 128 is 0%. Raw 0 gives -100, and 255 gives about 99.2.
			return (raw_data & 0xFF) * 100.0 / 128 - 100;

		case UNIT_PERCENT:
			// Full scale 255 maps to 100, and 0x80 (128) to about 50.2.
			return (raw_data & 0xFF) * 100.0 / 255;

		case UNIT_SENSOR_VOLT:
			// 0.005 per count, so 0xFF gives 1.275.
			return (double)(raw_data & 0xFF) * 0.005;

		case UNIT_VOLT_FACTOR001:
			return (double)(raw_data & 0xFFFF) * 0.001;

		case GENERAL_32BIT_DATA:
		case GENERAL_32BIT_INT:
			return raw_data & 0xFFFFFFFF;

		case UNIT_TEMP_FACTOR01:
			// Tenths of a degree with a 40 offset: 0x03E8 = 1000 gives 60.
			return (double)(raw_data & 0xFFFF) * 0.1 - 40.0;

		case UNIT_TEMPERATURE:
			// 0x7B = 123 gives 83, and 0x00 gives the lowest value, -40.
			return (raw_data & 0xFF) - 40;

		case UNIT_DEGREE:
			// Signed half-degree steps: 0x90 = 144 becomes -112 and gives -56.0.
			return (double)makeSigned(raw_data, 8) / 2.0;

		case UNIT_G_PER_S_F10:
			return (raw_data & 0xFF) * 10.0;

		case UNIT_G_PER_S:
			// 0x01F4 = 500 gives 5.0 g/s.
			return (double)(raw_data & 0xFFFF) * 0.01;

		case UNIT_KPA_FACTOR10:
			// 0x0100 = 256 gives 2560 kPa.
			return (raw_data & 0xFFFF) * 10.0;

		case UNIT_KPA_FACTOR0079:
			return (double)(raw_data & 0xFFFF) * 0.079;

		case UNIT_KPA_DIV0005:
			return (double)(raw_data & 0xFFFF) * 0.005;

		case UNIT_KPA_SIGNED025:
			// 0xFFFC becomes -4 and gives -1.0.
			return (double)makeSigned(raw_data, 16) * 0.25;

		case UNIT_LAMBDA_DIV2:
			// 65535 maps to 2.0, and 32768 to about 1.00003.
			return (double)(raw_data & 0xFFFF) * 2.0 / 65535.0;

		case UNIT_VOLT_DIV8:
			return (double)(raw_data & 0xFFFF) * 8.0 / 65535.0;

		case UNIT_PA_SIGNED:
			// Sign-extended and left unscaled; the break hands it to the final return, so 0xFFFE
			// gives -2.
			raw_data = makeSigned(raw_data, 16);
			break;

		case UNIT_MA_SIGNED_D128:
			// 0x8000 becomes -32768 and gives -128.0, while 0x7FFF gives just under 128.
			return (double)makeSigned(raw_data, 16) * 128 / 32768.0;

		default:
			// Unlisted types are logged with the PID number and leave the switch, so the field is
			// returned unconverted.
			Log.w(TAG, "PID " + pid_id + " has unknown unit type");
		}

		return raw_data;
	}

	/**
	 * Returns an empty string for unitless types. OBDSUP_ENUM is not listed, so asking for its
	 * unit reaches the default branch and logs a warning.
	 */
	private String getUnitText(DiagnosService.DataDescriptor desc) {
		String unit_text = "";
		switch(desc.unit_type) {
		case UNIT_SECONDS:
			unit_text = "s";
			break;
		
		case UNIT_KM:
			unit_text = "km";
			break;

		case UNIT_MINUTE:
			unit_text = "m";
			break;
			
		case UNIT_RPM:
			unit_text = "rpm";
			break;
			
		case UNIT_KPA_FACTOR1:
		case UNIT_KPA_FACTOR4:
		case UNIT_KPA_FACTOR10:
		case UNIT_KPA_DIV0005:
		case UNIT_KPA_FACTOR0079:
		case UNIT_KPA_SIGNED025:
			unit_text = "kPA";
			break;
			
		case UNIT_KM_PER_H:
			unit_text = "km/h";
			break;
			
		case UNIT_VOLTAGE:
		case UNIT_SENSOR_VOLT:
		case UNIT_VOLT_DIV8:
		case UNIT_VOLT_FACTOR001:
			unit_text = "V";
			break;

		case UNIT_G_PER_S:
		case UNIT_G_PER_S_F10:
			unit_text = "g/s";
			break;

		case UNIT_TEMP_FACTOR01:
		case UNIT_TEMPERATURE:
			unit_text = "C";
			break;
			
		case UNIT_LAMBDA_DIV2:
			unit_text = "lambda";
			break;
			
		case UNIT_SIGNED_PERCENT:
		case UNIT_PERCENT:
			unit_text = "%";
			break;
			
		case UNIT_MA:
		case UNIT_MA_SIGNED_D128:
			unit_text = "mA";
			break;
			
		case UNIT_DEGREE:
			unit_text = "degree";
			break;

		case UNIT_PA_SIGNED:
			unit_text = "Pa";
			break;
			
		default:
			Log.w(TAG, "PID " + pid_id + " has unknown unit type");
			// Unknown types fall through to the unitless ones
		case GENERAL_BIT_SWITCH:
		case GENERAL_8BIT_DATA:
		case GENERAL_16BIT_DATA:
		case GENERAL_32BIT_DATA:
		case GENERAL_8BIT_INT:
		case GENERAL_16BIT_INT:
		case GENERAL_32BIT_INT:
		case FUEL_TYPE_ENUM:
			break;
		}
		return unit_text;
	}

	/**
	 * Reads the data value of a signal in the way as it's read over the protocol
	 * @param signal_name Name of the signal to read data of
	 * @return The string with the data presented to the user
	 * @throws IOException If an IO error occour during communication with the OBD interface
	 */
	public String getFormatedData(String signal_name) throws IOException {
		DiagnosService.DataDescriptor desc = getDataDescriptor(signal_name);
		if (desc == null)
			return null;
		
		return getFormatedData(desc);
	}

	public String getFormatedData(int idx) throws IOException {
		return getFormatedData(pid_descriptor.data_desc_list.get(idx));
	}

	/**
	 * Shared formatter for the numeric fallback: up to two decimals with trailing zeros dropped,
	 * so 1726.0 prints 1726 and 0.784 prints 0.78.
	 */
	static DecimalFormat general_data_format = new DecimalFormat("0.##");
	
	/**
	 * Bit switches, generic numbers and the two enum types are formatted from the raw field. Every
	 * other type goes through getRealValue and gets a space plus its unit text, which is empty for
	 * unknown types.
	 */
	private String getFormatedData(DiagnosService.DataDescriptor desc) throws IOException {
		String formated_data = "";
		switch(desc.unit_type) {
		case GENERAL_BIT_SWITCH:
			// Tests the whole extracted field, so any nonzero value shows Yes.
			formated_data = getLongData(desc) != 0 ? "Yes" : "No";
			break;
			
		case GENERAL_8BIT_INT:
		case GENERAL_16BIT_INT:
		case GENERAL_32BIT_INT:
		case GENERAL_8BIT_DATA:		
		case GENERAL_16BIT_DATA:
		case GENERAL_32BIT_DATA:
			// Prints the extracted field without the width masking that getRealValue applies.
			formated_data = Long.toString(getLongData(desc));
			break;
			
		case FUEL_TYPE_ENUM:
			long fuel_type = getLongData(desc);
			// The code is narrowed to int; 0 and any code above 0x0F read as unknown.
			switch((int)fuel_type) {
			case 0x01:
				formated_data = "GAS - Gasoline/petrol";
				break;
			case 0x02:
				formated_data = "METH - Methanol";
				break;
			case 0x03:
				formated_data = "ETH - Ethanol";
				break;
			case 0x04:
				formated_data = "DSL - Diesel";
				break;
			case 0x05:
				formated_data = "LPG - Liquefied Petroleum Gas";
				break;
			case 0x06:
				formated_data = "CNG - Compressed Natural Gas";
				break;
			case 0x07:
				formated_data = "PROP - Propane";
				break;
			case 0x08:
				formated_data = "ELEC - Battery/electric";
				break;
			case 0x09:
				formated_data = "BI_GAS - Bi-fuel vehicle using gasoline";
				break;
			case 0x0a:
				formated_data = "BI_METH - Bi-fuel vehicle using methanol";
				break;
			case 0x0b:
				formated_data = "BI_ETH - Bi-fuel vehicle using ethanol";
				break;
			case 0x0c:
				formated_data = "BI_LPG - Bi-fuel vehicle using LPG";
				break;
			case 0x0d:
				formated_data = "BI_CNG - Bi-fuel vehicle using CNG";
				break;
			case 0x0e:
				formated_data = "BI_PROP - Bi-fuel vehicle using propane";
				break;
			case 0x0f:
				formated_data = "BI_ELEC - Bi-fuel vehicle using battery";
				break;
			default:
				formated_data = "Unknown fuel-type";
			}
			break;
			
		case OBDSUP_ENUM:
			// Codes without a label show their number, so 18 gives "Unknown OBDSUP code: 18".
			int obd_code = (int)getLongData(desc);
			switch(obd_code) {
			case 0x01:
				formated_data = "OBD II (California ARB)";
				break;
				
			case 0x02:
				formated_data = "OBD (Federal EPA)";
				break;
				
			case 0x03:
				formated_data = "OBD and OBD II";
				break;
							
			case 0x04:
				formated_data = "OBD I";
				break;

			case 0x05:
				formated_data = "Not OBD compliant";
				break;

			case 0x06:
				formated_data = "EOBD";
				break;

			case 0x07:
				formated_data = "EOBD and OBD II";
				break;

			case 0x08:
				formated_data = "EOBD and OBD";
				break;

			case 0x09:
				formated_data = "EOBD, OBD and OBD II";
				break;

			case 0x0a:
				formated_data = "JOBD";
				break;

			case 0x0b:
				formated_data = "JOBD and OBD II";
				break;

			case 0x0c:
				formated_data = "JOBD and EOBD";
				break;

			case 0x0d:
				formated_data = "JOBD, EOBD, and OBD II";
				break;

			case 0x0e:
				formated_data = "Heavy Duty Vehicles (EURO IV) B1";
				break;

			case 0x0f:
				formated_data = "Heavy Duty Vehicles (EURO V) B2";
				break;

			case 0x10:
				formated_data = "Heavy Duty Vehicles (EURO EEC) C (gas engines)";
				break;

			case 0x11:
				formated_data = "Engine Manufacturer Diagnostics (EMD)";
				break;
				
			default:
				formated_data = "Unknown OBDSUP code: " + Integer.toString(obd_code);
			}
			break;

		default:
			double value = getRealValue(desc);
			formated_data = general_data_format.format(value) + " " + getUnitText(desc);
		}
		
		return formated_data;
	}
		
	
	
	/**
	 * Folds the cached payload into one big-endian long, then cuts out the descriptor's field. A
	 * failed read yields 0, so a lost reply and a real zero look the same to callers.
	 */
	private long getLongData(DiagnosService.DataDescriptor desc) throws IOException {
		// Check if we need to refresh
		if (last_read_data == null || (System.currentTimeMillis() - last_update_time_in_ms) > pid_descriptor.minimum_update_intervall_in_ms)
			last_read_data = read();
		
		if (last_read_data == null)
			return 0;
		
		// Process message according to data descriptor
		long res = 0;
		// Each byte shifts the result left by 8, so 1A F8 becomes 0x1AF8; with more than eight
		// bytes the first ones shift out.
		for(int i = 0; i < last_read_data.length; i++)
			res = (res << 8) | (last_read_data[i] & 0xFF);
				
		// start_bit counts as the Service01 table does: the first data byte (A) holds 0..7, its
		// least significant bit first, B holds 8..15, and a field's bytes read big-endian. -1 in
		// either field keeps the whole value. Example: start 7 with 1 bit on 83 07 65 04 gives the
		// MIL bit of A, start 0 with 7 bits the DTC count 3, and start 8 with 8 bits on 1A F8 0xF8.
		if (desc.start_bit != -1 && desc.number_of_bits != -1)
			res = (res >>> ((last_read_data.length - 1 - desc.start_bit / 8 - (desc.number_of_bits - 1) / 8) * 8 + desc.start_bit % 8))
					& (0xFFFFFFFFFFFFFFFFL >>> (64 - desc.number_of_bits));
		
		return res;		
	}
	
	/**
	 * Sends the PID as the single request byte to this service's ECU node and checks the reply
	 * header. For SID 1 and PID 0x0C, the reply 41 0C 1A F8 yields {1A, F8}. Any failed check logs
	 * and returns null.
	 */
	byte[] read() throws IOException {
		int ecu_node_id = service.ecu_node.getNodeID();
		int service_id = service.getSID();
		byte[] data = {(byte)pid_id};
		ISO15765Message res = service.ecu_node.connection.requestResponse(ecu_node_id, service_id, data);
		if (res == null)
			return null;
		
		// Stamped before validation, so a rejected reply still refreshes the time. It also leaves
		// null to store, and null in last_read_data forces a new request anyway.
		last_update_time_in_ms = System.currentTimeMillis();
		
		byte[] message_data = res.getData();
		
		int response_code = message_data[0] & 0xFF;
		int err_code;
		// 0x7F marks a negative response; byte 2 carries the ECU's error code.
		if (response_code == 0x7F) {
			err_code = message_data[2] & 0xFF;
			Log.e(TAG, "Failed to read PID: " + pid_id + " SID " + service_id + " error-code: " + err_code);
			return null;
		}
		
		// A positive reply echoes the SID with bit 0x40 set, so SID 1 expects 0x41.
		if (response_code != (0x40 | service_id)) {
			Log.e(TAG, "Unknown response reading PID: " + pid_id + " SID " + service_id + " code: " + response_code);
			return null;			
		}
		
		// Byte 1 must echo the requested PID.
		if ((message_data[1] & 0xFF) != pid_id) {
			Log.e(TAG, "Wrong PID in response: " + (message_data[1] & 0xFF) + ", expected: " + pid_id);
			return null;
		}
		
		// At least one payload byte must follow the two header bytes.
		if (message_data.length <= 2) {
			Log.e(TAG, "Insufficient data length: " + message_data.length);
			return null;			
		}
		
		// Copies everything after the header, so the array length is the payload size that
		// getLongData folds.
		byte[] pid_response = new byte[message_data.length - 2];
		System.arraycopy(message_data, 2, pid_response, 0, pid_response.length);
		
		return pid_response;
	}
	
	/**
	 * Converts a unsigned number to signed
	 * @param unsigned The unsigned number
	 * @param number_of_bits The length of this number
	 * @return The signed number
	 */
	private long makeSigned(long unsigned, int number_of_bits) {
		if ((unsigned & (1 << (number_of_bits - 1))) != 0) {
			unsigned = unsigned | (0xFFFFFFFFFFFFFFFFL << number_of_bits);
		}
		return unsigned;
	}
}
