/*
 * Audio channel enum with codes 0 to 3. The method a maps a code to its constant and falls back to
 * ON for unknown codes.
 */
package com.otaliastudios.cameraview.controls;

public enum a_2 implements c_2 {

    OFF(0),

    ON(1),

    MONO(2),

    STEREO(3);

    final static a_2 DEFAULT = ON;

    static a_2 a(int value) {
        a_2[] list = a_2.values();
        for (a_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    a_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
