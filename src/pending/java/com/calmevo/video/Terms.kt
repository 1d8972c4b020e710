package com.calmevo.video

import yg.j0_2

interface Terms {

    val name: String

    val state: j0_2

    fun agree()

    fun decline()

    /**
     * Stays Pending until agree or decline is called.
     */
    sealed class State {

        object Pending : State()

        object Agreed : State()

        object Declined : State()

    }
}
