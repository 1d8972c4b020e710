/*
 * Generic serializable envelope holding a status code, optional payload and optional error.
 */
package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON keep their defaults: status becomes -1, and data and error stay
 * null.
 */
@Serializable
internal class Response<T>(
    var status: Int = -1,
    var data: T? = null,
    var error: ResponseError? = null
)
