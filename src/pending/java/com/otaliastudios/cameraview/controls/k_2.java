/*
 * Picture format enum, JPEG or DNG, coded 0 and 1. The method a returns JPEG when no code matches.
 */
package com.otaliastudios.cameraview.controls;

public enum k_2 implements c_2 {

    JPEG(0),

    DNG(1);

    final static k_2 DEFAULT = JPEG;

    static k_2 a(int value) {
        k_2[] list = k_2.values();
        for (k_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    k_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
