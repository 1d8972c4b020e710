/*
 * White balance enum with codes 0 to 4. The method a scans every constant for the code and returns
 * AUTO if none matches; for example, a(-1) gives AUTO.
 */
package com.otaliastudios.cameraview.controls;

public enum n_2 implements c_2 {

    AUTO(0),

    INCANDESCENT(1),

    FLUORESCENT(2),

    DAYLIGHT(3),

    CLOUDY(4);

    final static n_2 DEFAULT = AUTO;

    static n_2 a(int value) {
        n_2[] list = n_2.values();
        for (n_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    n_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
