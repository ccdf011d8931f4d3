/*
 * Exposes DefaultHttpClient's connection-manager constructor, so HttpApiClient runs requests on a
 * thread-safe pool.
 */
package com.melbetia.access.android.network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * DefaultHttpClient that runs on a given ThreadSafeClientConnManager.
 */
public class PooledHttpClient extends DefaultHttpClient {
    public PooledHttpClient(final ThreadSafeClientConnManager mgr, final BasicHttpParams params) {
        super(mgr, params);
    }

}
