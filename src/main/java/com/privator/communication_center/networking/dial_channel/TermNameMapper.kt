/*
 * Function object that maps a Terms value to its name as a CharSequence.
 */
package com.privator.communication_center.networking.dial_channel

import com.calmevo.video_networking.connector.Terms

private object TermNameMapper : (Terms) -> CharSequence {
    override fun invoke(it: Terms) = it.name
}
