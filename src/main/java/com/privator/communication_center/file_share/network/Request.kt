/*
 * Root request interface; it exposes only the URL the request targets.
 */
package com.privator.communication_center.file_share.network

interface Request {

    val serverUrl: String
}
