package com.privator.communication_center.live_pointer.utils;

/**
 * LivePointerUtils
 */
public final class LivePointerUtils {

}
