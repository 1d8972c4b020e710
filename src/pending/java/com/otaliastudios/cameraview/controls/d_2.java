/*
 * Reads twelve camera options as integers from a styled attribute array, using each option's
 * default code when the attribute is absent. Each getter turns its stored code back into an enum
 * constant through that enum's lookup method.
 */
package com.otaliastudios.cameraview.controls;

import android.content.Context;
import android.content.res.TypedArray;

import camera.CameraAttributes;

public class d_2 {

    /**
     * These hold the raw stored codes, so conversion to an enum happens only when a getter is
     * called. Field letters do not match getter letters; for example, getter a reads field h.
     */
    private int a;
    private int b;
    private int c;
    private int d;
    private int e;
    private int f;
    private int g;
    private int h;
    private int i;
    private int j;
    private int k;
    private int l;

    public d_2(Context context, TypedArray array) {
        // Read values (or defaults) from the passed in array.
        a = array.getInteger(CameraAttributes.preview, l_2.DEFAULT.b());
        // The facing default comes from the cameras the context reports as available, not from a
        // fixed constant. With a null context it is BACK's code.
        b = array.getInteger(CameraAttributes.facing, f_2.a(context).e());
        c = array.getInteger(CameraAttributes.flash, g_2.DEFAULT.b());
        d = array.getInteger(CameraAttributes.grid, h_2.DEFAULT.b());
        e = array.getInteger(CameraAttributes.whiteBalance, n_2.DEFAULT.b());
        f = array.getInteger(CameraAttributes.mode, j_2.DEFAULT.b());
        g = array.getInteger(CameraAttributes.hdr, i_2.DEFAULT.b());
        h = array.getInteger(CameraAttributes.audioChannels, a_2.DEFAULT.b());
        i = array.getInteger(CameraAttributes.videoCodec, m_2.DEFAULT.b());
        j = array.getInteger(CameraAttributes.audioCodec, b_2.DEFAULT.b());
        k = array.getInteger(CameraAttributes.engine, e_2.DEFAULT.b());
        l = array.getInteger(CameraAttributes.pictureFormat, k_2.DEFAULT.b());
    }

    /**
     * An invalid code falls back to ON through a_2.a; for example, a stored 9 yields ON.
     */
    public a_2 a() {
        return a_2.a(h);
    }

    public b_2 b() {
        return b_2.a(j);
    }

    public e_2 c() {
        return e_2.a(k);
    }

    // May return null when the stored value matches no facing.
    public f_2 d() {
        return f_2.b(b);
    }

    public g_2 e() {
        return g_2.a(c);
    }

    public h_2 f() {
        return h_2.a(d);
    }

    public i_2 g() {
        return i_2.a(g);
    }

    public j_2 h() {
        return j_2.a(f);
    }

    public k_2 i() {
        return k_2.a(l);
    }

    /**
     * Preview becomes GL_SURFACE both when the attribute is missing and when the stored code
     * matches nothing.
     */
    public l_2 j() {
        return l_2.a(a);
    }

    public m_2 k() {
        return m_2.a(i);
    }

    public n_2 l() {
        return n_2.a(e);
    }
}
