/*
 * Lends FormatterWrapper objects and takes them back, creating a new one only when none are free;
 * all methods lock the pool.
 */
package com.jalvedex.utils;

import java.util.ArrayList;
import java.util.List;

public class FormatterPool {
    private List<FormatterWrapper> pool;

    public FormatterPool() {
        pool = new ArrayList<FormatterWrapper>();
    }

    public synchronized FormatterWrapper acquire() {
        if (pool.isEmpty()) {
            return new FormatterWrapper();
        } else {
            return pool.remove(0);
        }
    }

    public synchronized void release(FormatterWrapper f) {
        // A wrapper released twice is stored once, so it cannot be handed to two callers.
        if (!pool.contains(f))
            pool.add(f);
    }

    public synchronized void clear() {
        pool.clear();
    }
}
