package com.calmevo.video.configuration

/**
 * The region in which the application is registered
 *
 * @property name the name of the region
 */
public sealed class Region {

    public abstract val name: String

    public data object Europe : Region() {
        override val name = "eu"
    }

    public data object US : Region() {
        override val name = "us"
    }

    public data object India : Region() {
        override val name = "in"
    }

    public data object MiddleEast : Region() {
        override val name = "me"
    }

    private data class Unknown(override val name: String) : Region()

    public companion object {
        /**
         * Always wraps the name, even "eu" or "us", so the result never equals a predefined region
         * such as Europe.
         */
        public fun create(name: String): Region = Unknown(name)
    }
}
