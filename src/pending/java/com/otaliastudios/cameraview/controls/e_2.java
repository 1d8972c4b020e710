/*
 * Engine enum with codes 0 and 1. The method a returns the matching constant, or CAMERA1 for any
 * other code.
 */
package com.otaliastudios.cameraview.controls;

public enum e_2 implements c_2 {

    CAMERA1(0),

    CAMERA2(1);

    final static e_2 DEFAULT = CAMERA1;

    static e_2 a(int value) {
        e_2[] list = e_2.values();
        for (e_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    e_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
