/*
 * Declares one callback that receives a progress value together with its maximum.
 */
package com.privator.communication_center.file_share.network.okhttp;

/**
 * OkHttpInterceptor
 */
public interface OkHttpInterceptor {

    void reportProgress(long progress, long max);
}
