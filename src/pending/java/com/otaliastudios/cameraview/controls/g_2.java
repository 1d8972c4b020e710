/*
 * Flash mode enum with codes 0 to 3. The method a returns the constant for a code and defaults to
 * OFF when the code is unknown.
 */
package com.otaliastudios.cameraview.controls;

public enum g_2 implements c_2 {

    OFF(0),
    ON(1),
    AUTO(2),
    TORCH(3);

    final static g_2 DEFAULT = OFF;

    static g_2 a(int value) {
        g_2[] list = g_2.values();
        for (g_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    g_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
