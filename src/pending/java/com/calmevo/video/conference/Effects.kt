package com.calmevo.video.conference

import yg.j0_2

interface Effects {

    val available: j0_2<Set<Effect.Video>>

    /**
     * The preselected effect is a Video effect, so it may be None.
     */
    val preselected: j0_2<Effect.Video>

}
