/*
 * Gives callers a disposable handle to the shared store: each call checks that the handle is still
 * live, then forwards to the singleton built from the stored application context. After dispose,
 * every call throws IllegalStateException.
 */
package com.jalvedex.base;

import android.content.Context;

public class PPYDataStoreHelper {
    private Context mContext;
    boolean mDisposed = false;

    public PPYDataStoreHelper(Context context){
        mContext = context.getApplicationContext();
    }

    public String getStringValue(String keyname){
        checkNotDisposed();
        return PPYDataStore.getInstance(mContext).getStringValue(keyname);
    }

    public boolean putStringValue(String keyname, String keyValue){
        checkNotDisposed();
        return PPYDataStore.getInstance(mContext).putStringValue(keyname, keyValue);
    }

    public boolean removeStringValue(String keyname){
        checkNotDisposed();
        return  PPYDataStore.getInstance(mContext).removeStringValue(keyname);
    }

    /**
     * Clearing the context and setting the flag cannot be undone, so a new helper must be created
     * to use the store again.
     */
    public void dispose(){
        mContext = null;
        mDisposed = true;
    }

    private void checkNotDisposed(){
        if(mDisposed){
            throw new IllegalStateException("PPYDataStoreHelper was disposed of, so it cannot be used.");
        }
    }
}
