// Stand-in server (not part of the SDK): what the stand-in keeps about the app, its users, the
// access tokens and access links it issued and the terms each user agreed to.
package com.calmevo.stubs.server

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

class Directory(private val settings: StandInServer.Settings) {

    class User(val id: String, val allowCamera: Boolean = true, val agreedTerms: MutableSet<String> = mutableSetOf())

    class Token(val value: String, val userId: String, val expiresAt: Instant)

    val appId get() = settings.appId

    private val users = settings.users.associateWith { User(it, allowCamera = it !in settings.cameraRestricted) }
    private val tokens = HashMap<String, Token>()
    private val accessLinks = HashMap<String, String>()
    private val random = SecureRandom()

    @Synchronized
    fun users(): List<User> = users.values.toList()

    @Synchronized
    fun user(id: String?): User? = users[id]

    fun apiKeyMatches(apiKey: String?) = apiKey == settings.apiKey

    @Synchronized
    fun issueToken(userId: String): Token =
        Token(secret(), userId, Instant.now().plusSeconds(settings.tokenLifetimeSeconds)).also { tokens[it.value] = it }

    @Synchronized
    fun token(value: String): Token? = tokens[value]

    /** An access link lets whoever holds it connect as [userId] without a token. */
    @Synchronized
    fun issueAccessLink(userId: String, baseUrl: String): String =
        "$baseUrl/link/${secret()}".also { accessLinks[it] = userId }

    @Synchronized
    fun accessLinkUser(link: String): String? = accessLinks[link]

    /**
     * Records the terms named in [agreed] for [user] and tells whether every required term is now
     * agreed to.
     */
    @Synchronized
    fun agreeTerms(user: User, agreed: Collection<String>): Boolean {
        user.agreedTerms += agreed.filter { it in TERMS }
        return !settings.requireTerms || user.agreedTerms.containsAll(TERMS.keys)
    }

    /** The company the app belongs to, as the dial socket reports it on authentication. */
    val company: Map<String, Any?>
        get() = mapOf(
            "alias" to settings.appId,
            "name" to settings.companyName,
            "theme" to mapOf(
                "day" to mapOf("logo" to "", "secondaryColor" to "#1565C0"),
                "night" to mapOf("logo" to "", "secondaryColor" to "#90CAF9"),
            ),
            "visualEffects" to visualEffects,
        )

    /** The company's visual effects: its background images ({id, image}) and the id of the preselected one. */
    @Volatile
    var visualEffects: Map<String, Any?> = mapOf("preselectedEffect" to null, "effects" to emptyList<Any>())

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    companion object {
        /** The terms a user must agree to, by the name the client sends back in its `terms` key. */
        val TERMS = mapOf(
            "user_data_treatment_consent" to mapOf(
                "title" to "Personal data",
                "body" to "Your name, voice and picture are processed to run your calls.",
                "agree" to "Agree",
                "disagree" to "Disagree",
            )
        )
    }
}
