package com.calmevo.video_sdk.common.immutablecollections

import androidx.compose.runtime.Immutable

/**
 * A list Compose treats as stable, so composables taking it can skip when it is unchanged.
 */
@Immutable
class ImmutableList<out T>(private val list: List<T>) : List<T> by list
