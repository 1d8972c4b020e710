package com.privator.communication_center.file_share.network.okhttp;

/**
 * OkHttpRequestFactory
 */
public final class OkHttpRequestFactory {

}
