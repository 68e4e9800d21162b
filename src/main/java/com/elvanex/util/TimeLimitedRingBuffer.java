/*
 * Wraps a RingBuffer of timestamped entries capped at max_num_of_items, and after each write and
 * each lockData it drops entries older than a cutoff from the oldest end. The cutoff is the
 * current time minus the window until lockData sets it to the time passed then minus the window;
 * after that later writes keep using that stored value. Pruning stops at the first entry that is
 * not older than the cutoff, so it assumes entries arrive in time order.
 */
package com.elvanex.util;

public class TimeLimitedRingBuffer<T> extends AbstractRingBuffer<T> {

    static class Item<T> {
        T item;
        long time_in_ms;
    }

    RingBuffer<Item<T>> ring_buffer;
    long time_window_in_ms;
    long lock_time_in_ms;


    public TimeLimitedRingBuffer(long time_window_in_ms, int max_num_of_items){
        ring_buffer = new RingBuffer<Item<T>>(max_num_of_items);
        this.time_window_in_ms = time_window_in_ms;
        lock_time_in_ms = -1;
    }

    public T read() {
        Item<T> item = ring_buffer.read();
        return (item != null)?item.item: null;
    }

    public void write(T item_to_write, long now_in_ms) {
        Item<T> item = new Item<T>();
        item.item = item_to_write;
        item.time_in_ms = now_in_ms;
        ring_buffer.write(item);

        checkData(now_in_ms);
    }

    @Override
    public void lockData(long now_in_ms) {
        lock_time_in_ms = now_in_ms - time_window_in_ms;
        checkData(now_in_ms);
    }

    // Drops items older than the lock time, or older than the time window when not locked
    private void checkData(long now_in_ms){

        long last_time_to_store = lock_time_in_ms;
        // -1 marks that lockData has not been called yet.
        if (last_time_to_store == -1) {
            last_time_to_store = now_in_ms - time_window_in_ms;
        }
        Item<T> item = ring_buffer.first();
        while(true){
            item = ring_buffer.first();
            if(item == null){
                break;
            }
            // Example: window 1000 and now 5000 give cutoff 4000; an entry at 3999 is dropped and
            // one at 4000 is kept.
            if(last_time_to_store > item.time_in_ms ){
                ring_buffer.read();
            }
            else{
                break;
            }
        }
    }

    public int count() {
        return ring_buffer.count();
    }

    public boolean isEmpty() {
        return ring_buffer.isEmpty();
    }

}
