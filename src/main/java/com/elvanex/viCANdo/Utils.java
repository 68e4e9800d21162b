/*
 * Writes primitive values and strings to an OutputStream in a little-endian binary form, and
 * formats byte counts for display. Each writer fills a ByteBuffer of fixed size, writes its
 * backing array, and returns false after printing the stack trace if anything throws.
 */
package com.elvanex.viCANdo;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;

public class Utils
{
    /**
     * Writes a 4-byte little-endian length followed by the string's UTF-8 bytes; for example, "hé"
     * is 3 bytes, so the output is 03 00 00 00 and then those 3 bytes. A null string throws inside
     * the try and returns false. If the write fails partway, the length may already be on the
     * stream.
     */
    static public boolean  writeString (OutputStream out, String s)
    {
        try {
            ByteBuffer int_size_buf = ByteBuffer.allocate(4);
            int_size_buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] s_buf = s.getBytes("UTF-8");
            int_size_buf.putInt(s_buf.length);

            out.write(int_size_buf.array());
            out.write(s_buf);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    static public boolean  writeInt (OutputStream out, int i)
    {
        try {
            ByteBuffer int_size_buf = ByteBuffer.allocate(4);
            int_size_buf.order(ByteOrder.LITTLE_ENDIAN);
            int_size_buf.putInt(i);
            out.write(int_size_buf.array());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Same layout as writeInt, but uses 8 bytes.
     */
    static public boolean  writeLong (OutputStream out, long l)
    {
        try {
            ByteBuffer long_size_buf = ByteBuffer.allocate(8);
            long_size_buf.order(ByteOrder.LITTLE_ENDIAN);
            long_size_buf.putLong(l);

            out.write(long_size_buf.array());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    static public  boolean  writeFloat (OutputStream out, float f)
    {
        try {
            ByteBuffer int_size_buf = ByteBuffer.allocate(4);
            int_size_buf.order(ByteOrder.LITTLE_ENDIAN);
            // Stores the IEEE 754 bit pattern of the float in little-endian order.
            int_size_buf.putFloat(f);

            out.write(int_size_buf.array());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Picks the largest unit whose value is strictly greater than 1. For example, 1536 gives
     * "1.50Kb", while exactly 1024 gives "1024 bytes" and 1048576 gives "1024.00Kb".
     */
    static public String  formatSizeQuanta (long bytes)
    {
        // The pattern always prints two decimal places, and the units are powers of 1024.
        final DecimalFormat dformat = new DecimalFormat("##.00");

        double gcb = (double)bytes / (1024.0 * 1024.0 * 1024.0);
        double mcb = (double)bytes / (1024.0 * 1024.0);
        double kcb = (double)bytes / (1024.0);

        if (gcb > 1) {
            return  dformat.format(gcb) + "Gb";
        }
        if (mcb > 1) {
            return  dformat.format(mcb) + "Mb";
        }
        else if (kcb > 1) {
            return  dformat.format(kcb) + "Kb";
        }

        return bytes + " bytes";
    }

}
