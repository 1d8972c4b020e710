/*
 * Preview surface enum coded 0 to 2. The method a maps unknown codes to GL_SURFACE; for example,
 * a(5) gives GL_SURFACE.
 */
package com.otaliastudios.cameraview.controls;

public enum l_2 implements c_2 {

    SURFACE(0),

    TEXTURE(1),

    GL_SURFACE(2);

    final static l_2 DEFAULT = GL_SURFACE;

    static l_2 a(int value) {
        l_2[] list = l_2.values();
        for (l_2 action : list) {
            if (action.b() == value) return action;
        }
        return DEFAULT;
    }

    private int value;

    l_2(int value) {
        this.value = value;
    }

    int b() {
        return value;
    }
}
