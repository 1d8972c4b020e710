/*
 * Pairs the effect chosen up front with the effects offered, and the offered list may be null.
 */
package com.privator.communication_center.call

data class Effects(
    val preselected: Effect = Effect.None,
    val available: List<Effect>? = listOf()
)
