package com.calmevo.video_networking.configuration

/**
 * Class defining a set of supported regions.
 */
sealed class Region {

    /**
     * Company standard US region.
     */
    data object US : Region() {
        override val name: String = "us"
    }

    /**
     * Company standard Europe region.
     */
    data object Europe : Region() {
        override val name: String = "eu"
    }

    /**
     * Company standard India region.
     */
    data object India : Region() {
        override val name: String = "in"
    }

    /**
     * Company standard Middle East region.
     */
    data object MiddleEast : Region() {
        override val name: String = "me"
    }

    abstract val name: String

    companion object {

        /**
         * Creates an unknown region
         * @param name the unknown region name
         */
        fun create(name: String): Region = Unknown(name)
    }

    /**
     * Only create can build one. The name goes into the endpoint host as given, and two instances
     * with equal names are equal.
     */
    private data class Unknown(override val name: String) : Region()
}
