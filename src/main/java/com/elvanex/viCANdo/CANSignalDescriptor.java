/*
 * Describes one signal inside a CAN frame: load fills it from the attributes of an XML element,
 * and parseData then turns a frame's payload into a scaled value. parseData packs up to eight data
 * bytes into a 64-bit word in the signal's byte order, shifts the signal's bits down, masks them
 * to number_of_bits, sign-extends if needed and returns value * factor + offset. minimum, maximum,
 * unit, the names and the id fields are stored but play no part in that computation.
 */
package com.elvanex.viCANdo;

import com.elvanex.canworks.CANFrame;

import org.w3c.dom.Element;

public class CANSignalDescriptor {
    private static final String TAG = "viTriggerSettings";
	long can_id;
	long id_mask;
	long id_shift;
	int start_bit;
	int number_of_bits;
	boolean byte_order_is_little_endian;
	boolean value_is_signed;
	double factor;
	double offset;
	double minimum;
	double maximum;
	String frame;
	String unit;
	String signal_name;


	void load(Element root_tag){
            frame = root_tag.getAttribute("frame");
            signal_name = root_tag.getAttribute("name");
            unit = root_tag.getAttribute("unit");
            if (unit.compareToIgnoreCase("percent") ==0){
                unit = "%";
            }
			// A missing or non-numeric attribute makes these parse calls throw
			// NumberFormatException, leaving the fields set before it already changed; the mask
			// keeps the low 30 bits of the id.
			can_id = Long.parseLong(root_tag.getAttribute("frame_id")) & 0x3fffffffl;
            start_bit = Integer.parseInt(root_tag.getAttribute("start_bit"));
            number_of_bits = Integer.parseInt(root_tag.getAttribute("number_of_bits"));
            byte_order_is_little_endian = Integer.parseInt(root_tag.getAttribute("little_endian"))!=0;
            value_is_signed = Integer.parseInt(root_tag.getAttribute("signed"))!=0;
            factor = Double.parseDouble(root_tag.getAttribute("factor"));
            offset = Double.parseDouble(root_tag.getAttribute("offset"));
            minimum = Double.parseDouble(root_tag.getAttribute("minimum"));
            maximum = Double.parseDouble(root_tag.getAttribute("maximum"));
            id_shift = Long.parseLong(root_tag.getAttribute("id_shift"));
            id_mask = Long.parseLong(root_tag.getAttribute("id_mask"));
	}

    double parseData(CANFrame can_frame){
        int start_byte = start_bit / 64;
        int bit_position = start_bit % 64;

        // Returns 0 when the start lies past the frame's data length, for example when DLC is 0.
        if(start_byte >= can_frame.getDLC()){
            return 0;
        }

        int byte_length = Math.min(8, can_frame.getDLC() - start_byte);
        byte[] data = can_frame.getData();
        long full_payload = 0;


        // Intel order: data[0] ends up in the least significant byte of the word.
        if(byte_order_is_little_endian){
            for (int i = byte_length - 1; i >= 0; i--) {
                full_payload <<= 8;
                full_payload |= (long)data[i] & 0xff;
            }
        }
        else{
            int i = 0;
            while(i < byte_length){
                full_payload <<= 8;
                full_payload |= (long)data[i] & 0xff;
                i++;
            }

            // Short frames are padded with zero bytes at the low end so data[0] is always the most
            // significant byte.
            while(i < 8){
                full_payload <<= 8;
                i++;
            }

            // Convert the Motorola start bit into a shift from the least significant bit
            bit_position = (7 - bit_position / 8) * 8 + bit_position % 8;
            // Example: Motorola start bit 7 with 8 bits gives (7 - 0) * 8 + 7 = 63, minus 7 = 56,
            // selecting all of data[0].
            bit_position -= (number_of_bits - 1);
        }
        full_payload = full_payload >>> (bit_position & 0x3f);

        // Precedence gives a shift of (64 - number_of_bits) & 0x3f: 8 bits gives 56 and mask 0xff,
        // 64 bits gives 0 and all ones.
        long mask = 0xffffffffffffffffl >>> (64 - number_of_bits & 0x3f);
        long value = full_payload & mask;

        // Sign-extend when the top bit of the signal is set
        if(value_is_signed
                && (1l << (number_of_bits - 1) & value) != 0) {

            // Example: an 8-bit value 0xff becomes -1 before scaling.
            value = value | ~mask;
        }

        return value * factor + offset;
    }



}
