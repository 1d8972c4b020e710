// Stand-in for the demo app's own backend (not part of the SDK): it lists the app's users as
// {"users":[{"id":...}]} and issues access tokens and access links for them, for callers that
// show the app's api key in the `api-key` header.
package com.calmevo.stubs.server

import com.calmevo.stubs.server.HttpFront.Reply
import com.calmevo.stubs.server.HttpFront.Request
import com.calmevo.stubs.server.HttpFront.Route

class DemoBackend(private val directory: Directory, private val baseUrl: () -> String) {

    val routes = listOf(
        Route("GET", Regex("/demo/users")) { request ->
            authorized(request) { Reply(200, mapOf("users" to directory.users().map { mapOf("id" to it.id) })) }
        },
        Route("POST", Regex("/demo/users/([^/]+)/token")) { request ->
            forUser(request) { user ->
                val token = directory.issueToken(user.id)
                Reply(200, mapOf("accessToken" to token.value, "expiresAt" to token.expiresAt.toString()))
            }
        },
        Route("POST", Regex("/demo/users/([^/]+)/access-link")) { request ->
            forUser(request) { user -> Reply(200, mapOf("accessLink" to directory.issueAccessLink(user.id, baseUrl()))) }
        },
    )

    private fun authorized(request: Request, reply: () -> Reply) =
        if (directory.apiKeyMatches(request.header("api-key"))) reply() else Reply(401, mapOf("error" to "Wrong api key"))

    private fun forUser(request: Request, reply: (Directory.User) -> Reply) = authorized(request) {
        directory.user(request.path.groupValues[1])?.let(reply) ?: Reply(404, mapOf("error" to "Unknown user"))
    }
}
