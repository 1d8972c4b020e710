/*
 * Builds, once at class load, an int table indexed by Call.Status ordinal that gives each of seven
 * statuses a number from 1 to 7 in declaration order here. A slot for any other status keeps the
 * array default 0, so a lookup can tell a listed status from one that is not listed.
 */
package com.privator.communication_center.live_pointer.utils;

import com.privator.communication_center.call.Call;

/**
 * CallStatusMapping
 */
public abstract class CallStatusMapping {
    public static final int[] $EnumSwitchMapping$0;

    // maps each Call.Status ordinal to its switch branch index
    static {
        // The array is sized from the current Call.Status values, so every ordinal is a valid
        // index.
        int[] mapping = new int[Call.Status.values().length];
        // Each assignment is guarded on its own, so a status constant missing at run time leaves
        // its slot at 0 instead of failing class initialization.
        try {
            mapping[Call.Status.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.DIALING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.RINGING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.ANSWERING.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.ANSWERED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.CONNECTING.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            mapping[Call.Status.CONNECTED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
