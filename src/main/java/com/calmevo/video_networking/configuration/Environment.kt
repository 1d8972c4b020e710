package com.calmevo.video_networking.configuration

/**
 * Class defining a set of supported environments.
 */
sealed class Environment {

    /**
     * Company standard production environment.
     */
    data object Production : Environment() {
        override val name: String = "production"
    }

    /**
     * Company standard sandbox environment.
     */
    data object Sandbox : Environment() {
        override val name: String = "sandbox"
    }

    abstract val name: String

    companion object {

        /**
         * Creates an unknown environment
         * @param name the unknown environment name
         */
        fun create(name: String): Environment = Unknown(name)
    }

    /**
     * Private, so create is the only way to get one. The name is not checked against the known
     * objects, and two instances with the same name are equal.
     */
    private data class Unknown(override val name: String) : Environment()
}
