/*
 * Video codec enum with codes 0 to 2. The method a returns the matching constant, so a(2) is
 * H_264, and DEVICE_DEFAULT otherwise.
 */
package com.otaliastudios.cameraview.controls;

public enum m_2 implements c_2 {

    DEVICE_DEFAULT(0),

    H_263(1),

    H_264(2);

    static final m_2 DEFAULT = DEVICE_DEFAULT;

    static m_2 a(int value) {
        m_2[] list = m_2.values();
        for (m_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    m_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
