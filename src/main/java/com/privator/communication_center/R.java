package com.privator.communication_center;

public final class R {
    private R() {}
}
