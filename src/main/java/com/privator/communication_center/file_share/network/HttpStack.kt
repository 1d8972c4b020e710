/*
 * Factory for requests: each call returns a new request aimed at the given URL.
 */
package com.privator.communication_center.file_share.network

import java.io.File

interface HttpStack {

    fun newGetRequest(url: String): HttpGetRequest
    fun newPostMultipartRequest(url: String, file: File, keepFileOnSuccess: Boolean): HttpMultipartRequest
}
