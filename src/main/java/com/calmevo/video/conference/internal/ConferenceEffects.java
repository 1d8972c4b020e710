/*
 * Keeps two observable state flows: the preselected video effect, which starts at None, and the
 * set of available effects, which starts empty. The getters return the mutable flows themselves,
 * so any holder can change them.
 */
package com.calmevo.video.conference.internal;

import com.calmevo.video.conference.Effect;
import com.calmevo.video.conference.Effects;

import kotlin.collections.SetsKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Holds the preselected and the available video effects.
 */
public final class ConferenceEffects implements Effects {

    private final MutableStateFlow preselected = StateFlowKt.MutableStateFlow(Effect.Video.None.INSTANCE);

    private final MutableStateFlow available = StateFlowKt.MutableStateFlow(SetsKt.emptySet());

    @Override
    public MutableStateFlow<java.util.Set<Effect.Video>> getAvailable() {
        return available;
    }

    @Override
    public MutableStateFlow<Effect.Video> getPreselected() {
        return preselected;
    }
}
