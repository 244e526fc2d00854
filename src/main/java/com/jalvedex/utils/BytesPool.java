/*
 * Reuses byte arrays across threads; every method locks the pool, so acquire and release may be
 * called from any thread.
 */
package com.jalvedex.utils;

import com.jalvedex.base.BaseConfig;

import java.util.LinkedList;

/**
 * Pool of byte array that can be shared between threads.
 */
public class BytesPool {
    private LinkedList<byte[]> pool;
    
    /**
     * Counts new arrays across all pools, since the field is static.
     */
    private static int creation_count;

    public BytesPool() {
        pool = new LinkedList<byte[]>();
    }

    /**
     * First fit: for pooled lengths 16 and 64, a request for 32 gets the 64-byte array. If none is
     * big enough but the pool is not empty, the first array is returned even if smaller, so a
     * request for 128 gets the 16-byte one, and callers must check the length.
     */
    public synchronized byte[] acquire(int initialSize) {
        int i = -1;
        int size = pool.size();
        for (int idx = 0; idx < size; idx++) {
            if (pool.get(idx).length >= initialSize) {
                i = idx;
                break;
            }
        }
        byte[] bs = null;
        if (i != -1) {
            bs = pool.remove(i);
        } else {
            if (pool.isEmpty()) {
                bs = new byte[initialSize];
                if(BaseConfig.DEV_BUILD) LogUtils.d("bytes creation: " + (++creation_count));
            } else {
                bs = pool.remove(0);
            }
        }
        return bs;
    }

    public synchronized void release(byte[] bs) {
        // Arrays compare by identity, so releasing the same array twice keeps one copy in the
        // pool.
        if (!pool.contains(bs))
            pool.addLast(bs);
    }

    public synchronized void clear() {
        pool.clear();
    }
}
