/*
 * HDR on/off enum coded 0 and 1. The method a maps any other code to OFF, its default.
 */
package com.otaliastudios.cameraview.controls;

public enum i_2 implements c_2 {

    OFF(0),

    ON(1);

    final static i_2 DEFAULT = OFF;

    static i_2 a(int value) {
        i_2[] list = i_2.values();
        for (i_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    i_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
