/*
 * Facing enum with codes 0 and 1. The method a picks an available camera from a context, and b
 * maps a code back to its constant.
 */
package com.otaliastudios.cameraview.controls;

import android.content.Context;

import camera.CameraAvailability;

public enum f_2 implements c_2 {

    BACK(0),

    FRONT(1);

    // Prefers BACK, then FRONT, depending on which camera the device has.
    static f_2 a(Context context) {
        if (context == null) return BACK;
        if (CameraAvailability.hasCamera(context, BACK)) return BACK;
        if (CameraAvailability.hasCamera(context, FRONT)) return FRONT;
        return BACK;
    }

    static f_2 b(int value) {
        f_2[] list = f_2.values();
        for (f_2 action : list) {
            if (action.e() == value) return action;
        }
        // There is no DEFAULT fallback here, so any unmatched code yields null and callers must
        // handle it.
        return null;
    }

    private int value;

    f_2(int value) {
        this.value = value;
    }

    int e() {
        return value;
    }
}
