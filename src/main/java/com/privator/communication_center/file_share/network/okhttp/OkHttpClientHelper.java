package com.privator.communication_center.file_share.network.okhttp;

/**
 * OkHttpClientHelper
 */
public final class OkHttpClientHelper {

}
