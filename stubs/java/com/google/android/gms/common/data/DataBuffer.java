// Stand-in (Play services): a list of loaded entries.
package com.google.android.gms.common.data;

import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    public DataBuffer(List<T> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public T get(int i) {
        return items.get(i);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /**
     * Empty here; Play services frees the buffer's data on release.
     */
    public void release() {
    }

    public void close() {
    }
}
