package com.calmevo.video

import yg.j0_2

interface Participant : Contact {

    /**
     * Being sealed, its subtypes must sit in this module and package.
     */
    sealed interface State

    val state: j0_2

}
