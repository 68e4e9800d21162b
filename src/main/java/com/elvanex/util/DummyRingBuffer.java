/*
 * Holds at most one item, each write replacing the last; lockData discards it when its write time
 * is earlier than the given time.
 */
package com.elvanex.util;

public class DummyRingBuffer<T> extends AbstractRingBuffer<T>{
    T item;
    long time_in_ms;

    public DummyRingBuffer(){
        item = null;
        time_in_ms = -1l;
    }
    public T read() {
        T return_value = item;
        item = null;
        return return_value;
    }

    public void write(T item_to_write, long now_in_ms) {
        item = item_to_write;
        time_in_ms = now_in_ms;
    }

    public int count() {
        return item != null? 1: 0;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public void lockData(long now_in_ms) {
        if(item != null ) {
            // No time window is subtracted here, so any item written before now_in_ms is dropped.
            if(time_in_ms < now_in_ms){
                item = null;
            }
        }
    }
}
