/*
 * Serializable upload-policy response: target key, endpoint, completion URL, policy string, upload
 * id and extra request headers.
 */
package com.privator.communication_center.file_share.upload.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AmazonTransferPolicy(val key: String, val endpoint: String, @SerialName("url") val completeUrl: String, val policy: String, val userUploadId: String, @SerialName("amzHeaders") val headers: HashMap<String, String>)
