/*
 * Publishes whether the app process is at least STARTED as a Boolean StateFlow. The first read
 * takes its value from the process lifecycle's current state. An observer registered when this
 * object initializes then sets it true on start and false on stop.
 */
package com.calmevo.video.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * State flow representation of the application lifecycle.
 */
internal object AppLifecycle {

    /**
     * Whether or not the application is in the foreground.
     */
    val lifecycleFlow: StateFlow<Boolean> by lazy { stateFlow }

    /**
     * The state flow.
     */
    private val stateFlow: MutableStateFlow<Boolean> by lazy { MutableStateFlow(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }

    init {
        // Lifecycle observers must be added on the main thread, so registration goes through the
        // main dispatcher and can run after the flow is first read.
        MainScope().launch {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    stateFlow.value = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    stateFlow.value = false
                }
            })
        }
    }
}
