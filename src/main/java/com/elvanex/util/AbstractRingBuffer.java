/*
 * Abstract contract for buffers whose writes carry a millisecond time and whose lockData takes the
 * current time.
 */
package com.elvanex.util;

public abstract class AbstractRingBuffer<T> {
    public abstract T read();
    public abstract void write(T item, long time_in_ms);
    public abstract int count();
    public abstract boolean isEmpty();
    public abstract void lockData(long now_in_ms);
}
