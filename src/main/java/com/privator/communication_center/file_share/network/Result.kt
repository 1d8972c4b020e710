/*
 * Pairs a response with startTime, the clock reading in epoch milliseconds taken before the call
 * was enqueued.
 */
package com.privator.communication_center.file_share.network

data class Result<R>(val startTime: Long, val response: R)
