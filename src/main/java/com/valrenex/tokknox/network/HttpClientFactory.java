package com.valrenex.tokknox.network;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {

    private static volatile OkHttpClient theInstance;

    private HttpClientFactory() {
    }

    /**
     * Create an instance of {@link OkHttpClient okhttpclient} as a copy of the shared instance.
     *
     * @return An exclusive http client instance
     */
    public static OkHttpClient create() {
        // Each caller gets its own client copied from the shared one, so changing its settings
        // leaves the shared instance untouched.
        return HttpClientFactory.get().clone();
    }

    /**
     * Get a shared instance of {@link OkHttpClient okhttpclient} which is configured with TokKnox-preferred properties.
     *
     * Note: This instance needs to be synchronized manually when modifying its properties inside the multithreaded environment if necessary.
     *
     * @return A shared http client instance
     */
    public static OkHttpClient get() {
        // Double-checked locking; the volatile field makes sure other threads see a fully
        // configured client once it is non-null.
        if (null == theInstance) {
            synchronized (OkHttpClient.class) {
                if (null == theInstance) {
                    theInstance = new OkHttpClient();
                    // Both connect and read time out after 15 seconds.
                    theInstance.setConnectTimeout(15L, TimeUnit.SECONDS);
                    theInstance.setReadTimeout(15L, TimeUnit.SECONDS);
                }
            }
        }
        return theInstance;
    }

}
