package com.calmevo.app_configuration;

@SuppressWarnings({"EmptyMethod","unused"})
public class LeakCanaryManager {

    // The flag is ignored; calling this never changes any state.
    public static void enableLeakCanary(boolean enable) {
        // Intentionally does nothing in this build.
    }

}
