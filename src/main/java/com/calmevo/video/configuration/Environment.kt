package com.calmevo.video.configuration

/**
 * The environment to which the application will make requests
 *
 * @property name the name of the environment
 */
public sealed class Environment {

    public abstract val name: String

    public data object Production : Environment() {
        override val name = "production"
    }

    public data object Sandbox : Environment() {
        override val name = "sandbox"
    }

    private data class Unknown(override val name: String) : Environment()

    public companion object {
        /**
         * Always wraps the name, even "production" or "sandbox", so the result never equals
         * Production or Sandbox.
         */
        public fun create(name: String): Environment = Unknown(name)
    }
}
