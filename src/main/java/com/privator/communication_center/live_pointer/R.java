package com.privator.communication_center.live_pointer;

public final class R {
    private R() {}
}
