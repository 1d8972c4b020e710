/*
 * A named terms item whose observable state goes from Pending to Agreed or Declined once agree or
 * decline is called.
 */
package com.calmevo.video

import kotlinx.coroutines.flow.StateFlow

interface Terms {

    val name: String

    val state: StateFlow<State>

    fun agree()

    fun decline()

    sealed class State {

        object Pending : State()

        object Agreed : State()

        object Declined : State()

    }
}
