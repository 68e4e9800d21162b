/*
 * Fixed-capacity circular byte queue that overwrites its oldest bytes when writes exceed free
 * space. The array keeps one slot unused so that equal read and write positions always mean empty,
 * which lets count() and available() be derived from the two positions alone. Callers can also
 * fill the backing array in place: write up to getWriteMaxChunkSize bytes at getWriteBufferOffset
 * in getWriteBuffer, then call advanceWritePos to commit them.
 */
package com.elvanex.util;

public class ByteRingBuffer{

    private int read_pos;
    private int write_pos;
    private byte[] ring;


    public ByteRingBuffer(int buffer_size) {
        // The extra slot separates full from empty: buffer_size 4 gives a 5-slot array that holds
        // at most 4 bytes.
        ring = new byte[buffer_size + 1];
        read_pos = 0;
        write_pos = 0;
    }

    public void write(byte value){
        ring[write_pos] = value;
        write_pos = (write_pos + 1) % ring.length;
        // Write caught up with read, so the buffer was full and the oldest byte is dropped by
        // moving read forward.
        if(write_pos == read_pos){
            read_pos = (read_pos + 1) % ring.length;
        }
    }

    public void write(byte[] data, int data_length){
        int available = available();
        int num_of_written_items = 0;

        while(num_of_written_items < data_length) {
            // Each pass copies up to the array end, and the next pass continues from index 0 after
            // the wrap.
            int length_to_copy = Math.min(ring.length - write_pos, data_length - num_of_written_items);
            System.arraycopy(data, num_of_written_items, ring, write_pos, length_to_copy);
            num_of_written_items += length_to_copy;

            write_pos = (write_pos + length_to_copy) % ring.length;
        }

        // When the data used up all free space, old bytes were overwritten; putting read one past
        // write leaves the buffer full with the newest bytes.
        if(data_length >= available){
            read_pos = (write_pos + 1) % ring.length;
        }
    }

    public int getWriteMaxChunkSize(){
        return ring.length - write_pos;
    }

    /**
     * Commits bytes already placed at the write offset, with the same overflow rule as the bulk
     * write.
     */
    public void advanceWritePos(int length){
        int available = available();

        write_pos = (write_pos + length) % ring.length;
        if(length >= available){
            read_pos = (write_pos + 1) % ring.length;
        }
    }

    public int getWriteBufferOffset(){
        return write_pos;
    }
    public byte[] getWriteBuffer(){
        return ring;
    }

    /**
     * Returns 0 when empty, which looks the same as a stored zero byte, so check isEmpty first.
     */
    public byte first(){
        if(read_pos == write_pos){
            return 0;
        }
        return ring[read_pos];
    }

    /**
     * The index counts from the read position and wraps around the array; it is not bounded by
     * count().
     */
    public byte peek(int index){
        return ring[(read_pos + index) % ring.length];
    }

    public byte read(){
        if(read_pos == write_pos){
            return 0;
        }

        byte value = ring[read_pos];
        read_pos = (read_pos + 1) % ring.length;
        return value;
    }

    public int read(byte[] data_buffer){
        int num_of_data = count();
        int length_data_to_read = Math.min(data_buffer.length, num_of_data);
        int num_of_read_items = 0;

        while(num_of_read_items < length_data_to_read) {
            int length_to_copy = Math.min(ring.length - read_pos, length_data_to_read - num_of_read_items);
            System.arraycopy(ring, read_pos, data_buffer, num_of_read_items, length_to_copy);
            num_of_read_items += length_to_copy;

            read_pos = (read_pos + length_to_copy) % ring.length;
        }

        return length_data_to_read;
    }


    public boolean isEmpty(){
        return read_pos == write_pos;
    }

    public int count(){
        if(write_pos >= read_pos) {
            return write_pos - read_pos;
        }
        // Example: array length 5, read 3, write 1 gives 5 - (3 - 1) = 3 bytes.
        return ring.length - (read_pos - write_pos);
    }

    public int available(){
        return ring.length - count() - 1;
    }

    public int bufferSize(){
        return ring.length;
    }
    /**
     * Replaces the array and resets both positions, so all stored bytes are discarded.
     */
    public void setNewBufferSize(int new_size){
        ring = new byte[new_size + 1];
        write_pos = 0;
        read_pos = 0;
    }

    public void clear(){
        write_pos = 0;
        read_pos = 0;
    }
}
