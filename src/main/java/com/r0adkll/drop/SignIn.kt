/*
 * Ties HTTP calls to a session and reads error codes from error responses. withSession adds a
 * bearer Authorization header to each request, and errorCode maps an error body's code to
 * ErrorCode.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.models.ErrorCode
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

internal fun HttpClientConfig<*>.withSession(sessionToken: () -> String?) {
    install(DefaultRequest) {
        // The lambda runs on every request, so a token saved or cleared later applies at once, and
        // null means no header is sent.
        sessionToken()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }
}

/** The machine-readable `{ "code": … }` out of an error response, when there is one. */
internal suspend fun errorCode(response: HttpResponse): ErrorCode? = try {
    val body = response.bodyAsText()
    Json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content
        .let { code -> ErrorCode.entries.firstOrNull { it.value == code } }
} catch (cause: CancellationException) {
    // Cancellation is rethrown so it isn't swallowed, while a non-JSON or non-object body yields
    // null.
    throw cause
} catch (cause: Exception) {
    null
}
