/*
 * Audio codec enum with integer codes. The method a returns the constant whose code matches, or
 * DEVICE_DEFAULT when none does; for example, a(7) gives DEVICE_DEFAULT.
 */
package com.otaliastudios.cameraview.controls;

public enum b_2 implements c_2 {

    DEVICE_DEFAULT(0),

    AAC(1),

    HE_AAC(2),

    AAC_ELD(3);

    final static b_2 DEFAULT = DEVICE_DEFAULT;

    static b_2 a(int value) {
        b_2[] list = b_2.values();
        for (b_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    b_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
