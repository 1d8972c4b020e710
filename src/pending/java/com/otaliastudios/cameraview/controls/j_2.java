/*
 * Capture mode enum, picture or video, coded 0 and 1. The method a falls back to PICTURE for
 * unknown codes.
 */
package com.otaliastudios.cameraview.controls;

public enum j_2 implements c_2 {

    PICTURE(0),

    VIDEO(1);

    final static j_2 DEFAULT = PICTURE;

    static j_2 a(int value) {
        j_2[] list = j_2.values();
        for (j_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    j_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
