package com.calmevo.video.conference.internal;

import com.calmevo.video.conference.Effect;
import com.calmevo.video.conference.Effects;

import collections.SetFactory;

import flow.MutableZoomState;
import flow.StateFlowFactory;

/**
 * Holds the preselected and the available video effects.
 */
public final class ConferenceEffects implements Effects {

    /**
     * Both states start with a value, so observers can read something before any effect is
     * preselected or made available.
     */
    private final MutableZoomState preselected = StateFlowFactory.create(Effect.Video.None.INSTANCE);

    private final MutableZoomState available = StateFlowFactory.create(SetFactory.create());

    @Override
    public MutableZoomState getAvailable() {
        return available;
    }

    @Override
    public MutableZoomState getPreselected() {
        return preselected;
    }
}
