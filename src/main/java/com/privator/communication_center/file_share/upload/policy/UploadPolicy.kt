/*
 * Fetches an upload policy with a bearer-authenticated GET and decodes the body into
 * AmazonTransferPolicy.
 */
package com.privator.communication_center.file_share.upload.policy

import com.privator.communication_center.file_share.network.HttpStack
import kotlin.reflect.typeOf

class UploadPolicy(private val url: String, private val type: String, private val token: String) {

    /**
     * The type is sent as the uploadType query parameter, and only the decoded body is returned.
     */
    suspend fun getPolicy(stack: HttpStack): AmazonTransferPolicy =
        stack.newGetRequest("$url/connect/api/upload/policy")
            .setBearerAuth(token)
            .addQueryParameter("uploadType", type)
            .getResponse<AmazonTransferPolicy>(typeOf<AmazonTransferPolicy>())
            .response
}
