/*
 * Grid overlay enum with codes 0 to 3: off, 3x3, 4x4 and phi. Any unknown code passed to a yields
 * OFF.
 */
package com.otaliastudios.cameraview.controls;

public enum h_2 implements c_2 {

    OFF(0),

    DRAW_3X3(1),

    DRAW_4X4(2),

    DRAW_PHI(3);

    final static h_2 DEFAULT = OFF;

    static h_2 a(int value) {
        h_2[] list = h_2.values();
        for (h_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    h_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
