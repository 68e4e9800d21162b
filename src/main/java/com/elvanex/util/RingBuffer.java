/*
 * Generic circular queue with the same spare-slot layout and overwrite-oldest behaviour as the
 * byte queue, storing objects in an Object array and casting them back to T on the way out. first
 * and read return null when empty, so a stored null cannot be told apart from an empty buffer.
 * Single reads null the consumed slot, and clear nulls every slot.
 */
package com.elvanex.util;

public class RingBuffer<T> {

    private int read_pos;
    private int write_pos;
    private Object[] ring;


    public RingBuffer(int buffer_size) {
        ring = new Object[buffer_size + 1];
        read_pos = 0;
        write_pos = 0;
    }

    public void write(T value){
        ring[write_pos] = value;
        write_pos = (write_pos + 1) % ring.length;
        // Write reached read, so the buffer was full and the oldest item is dropped.
        if(write_pos == read_pos){
            read_pos = (read_pos + 1) % ring.length;
        }
    }

    public void write(T[] data){
        int available = available();
        int num_of_written_items = 0;

        while(num_of_written_items < data.length) {
            int length_to_copy = Math.min(ring.length - write_pos, data.length - num_of_written_items);
            System.arraycopy(data, num_of_written_items, ring, write_pos, length_to_copy);
            num_of_written_items += length_to_copy;

            write_pos = (write_pos + length_to_copy) % ring.length;
        }

        // The write used up all free space, so read moves just past write and the buffer stays
        // full with the newest items.
        if(data.length >= available){
            read_pos = (write_pos + 1) % ring.length;
        }
    }

    public T first(){
        if(read_pos == write_pos){
            return null;
        }
        return (T)ring[read_pos];
    }

    /**
     * The index counts from the read position and wraps; it is not bounded by count().
     */
    public T peek(int index){
        return (T)ring[(read_pos + index) % ring.length];
    }

    public T read(){
        if(read_pos == write_pos){
            return null;
        }
        T value = (T)ring[read_pos];
        // Clearing the slot lets the consumed object be garbage-collected.
        ring[read_pos] = null;
        read_pos = (read_pos + 1) % ring.length;
        return value;
    }

    /**
     * Returns the number of items copied, the lesser of the array length and count(); the
     * remainder of item_buffer is left untouched.
     */
    public int read(T[] item_buffer){
        int num_of_items = count();
        int length_item_to_read = Math.min(item_buffer.length, num_of_items);
        int num_of_read_items = 0;

        while(num_of_read_items < length_item_to_read) {
            int length_to_copy = Math.min(ring.length - read_pos, length_item_to_read - num_of_read_items);
            System.arraycopy(ring, read_pos, item_buffer, num_of_read_items, length_to_copy);
            num_of_read_items += length_to_copy;

            read_pos = (read_pos + length_to_copy) % ring.length;
        }

        return length_item_to_read;
    }


    public boolean isEmpty(){
        return read_pos == write_pos;
    }

    public int count(){
        if(write_pos >= read_pos) {
            return write_pos - read_pos;
        }
        // Example: array length 5, read 3, write 1 gives 5 - (3 - 1) = 3 items.
        return ring.length - (read_pos - write_pos);
    }

    public int available(){
        return ring.length - count() - 1;
    }

    public int bufferSize(){
        return ring.length;
    }
    public void setNewBufferSize(int new_size){
        ring = new Object[new_size + 1];
        write_pos = 0;
        read_pos = 0;
    }

    public void clear(){
        for (int i = 0; i < ring.length; i++) {
            ring[i] = null;
        }
        write_pos = 0;
        read_pos = 0;
    }
}
