/*
 * Header setters shared by every HTTP request type; subinterfaces narrow the return type so that
 * chaining keeps the specific request type.
 */
package com.privator.communication_center.file_share.network

interface HttpRequest : Request {

    fun setBearerAuth(token: String): HttpRequest
    fun addHeader(name: String, value: String): HttpRequest
}
