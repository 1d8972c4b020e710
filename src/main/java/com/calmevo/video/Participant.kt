/*
 * A Contact taking part in a conference, with an observable participant State.
 */
package com.calmevo.video

import kotlinx.coroutines.flow.StateFlow

interface Participant : Contact {

    interface State

    val state: StateFlow<State>

}
