/*
 * Runs a sign-in against the server through a generated DefaultApi that shares the trimmed base
 * URL and a lenient Json setup. signIn returns a flow that starts a sign-in with bounded retries
 * and emits the code the user must enter. It then polls at an interval the server sets until a
 * final status arrives, and calls onSignedIn before it emits SignedIn. The injected clock only
 * drives the local expiry check. signOut builds a separate DefaultApi that carries the session
 * token and ignores failures.
 */
package com.r0adkll.drop

import com.r0adkll.drop.api.apis.DefaultApi
import com.r0adkll.drop.api.infrastructure.HttpResponse
import com.r0adkll.drop.api.models.ErrorCode
import com.r0adkll.drop.api.models.SignIn
import com.r0adkll.drop.api.models.SignInPoll
import com.r0adkll.drop.api.models.SignInPollResult
import io.ktor.client.engine.HttpClientEngine
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

public class SignInClient(
    serverUrl: String,
    private val httpClientEngine: HttpClientEngine? = null,
    private val clock: Clock = Clock.System,
) {
    /**
     * trimEnd drops every trailing slash, so "host//" becomes "host". signOut reuses this value.
     */
    private val baseUrl = serverUrl.trimEnd('/')
    private val api = DefaultApi(
        baseUrl = baseUrl,
        httpClientEngine = httpClientEngine,
        json = JSON,
    )

    /**
     * Starts a sign-in, emits the code to enter, polls until the user acts
     * and, once signed in, hands the token and login to [onSignedIn] before
     * emitting [SignInState.SignedIn].
     */
    public fun signIn(onSignedIn: suspend (token: String, login: String) -> Unit): Flow<SignInState> = flow {
        emit(SignInState.Starting)

        // Start the sign-in, retrying failures that may be transient.
        // A 503 with code sign_in_unavailable means sign-in is unavailable;
        // other 503s are retried.
        var start: HttpResponse<SignIn>? = null
        var startFailure: SignInState.Failed? = null
        var attempts = 0
        // With START_RETRIES at 2 the loop makes at most 3 attempts. The delay is skipped on the
        // first attempt, so the most it waits in total is 2 × 3 s = 6 s.
        while (start == null && attempts < 1 + START_RETRIES) {
            if (attempts > 0) delay(START_RETRY_DELAY)
            attempts++
            val response = try {
                api.startSignIn()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                startFailure = SignInState.Failed("Signing in couldn't reach the server.", e)
                // continue re-checks the loop condition, so network exceptions are retried up to
                // the same cap as retryable statuses.
                continue
            }
            when {
                // A non-null start ends the loop.
                response.success -> start = response
                // A 503 is the only unavailable signal.
                response.status == 503 && errorCode(response.response) == ErrorCode.sign_in_unavailable -> {
                    emit(SignInState.Unavailable)
                    return@flow
                }
                else -> {
                    // Each failed attempt overwrites startFailure, so the message that is emitted
                    // describes the last attempt.
                    startFailure = SignInState.Failed(
                        "The server answered the sign-in with HTTP ${response.status}.",
                    )
                    // Only 5xx and 429 are retried.
                    if (response.status < 500 && response.status != 429) break
                }
            }
        }
        val signIn = start ?: run {
            emit(startFailure ?: SignInState.Failed("Signing in didn't start."))
            return@flow
        }

        // A body we can't deserialize is a server newer than this SDK,
        // not a transport failure, so say so instead of claiming the
        // server is unreachable.
        try {
            signIn.body()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            emit(SignInState.Failed("The server's answer is newer than this SDK understands.", e))
            return@flow
        }.also { body ->
            emit(SignInState.EnterCode(body.userCode, body.verificationUri, body.expiresAt))

            // The interval is in seconds and comes from the start response. It changes only when a
            // pending result supplies its own interval.
            var pollInterval = body.interval
            while (true) {
                // The delay runs before every poll, including the first one, so the first poll
                // comes one interval after EnterCode is emitted.
                delay(pollInterval.seconds)

                // Client-side expiry guard.
                if (clock.now() >= body.expiresAt) {
                    emit(SignInState.Expired)
                    return@flow
                }

                // A non-success status and a thrown exception both become null and trigger
                // continue. While polling, only the expiry check or a final status ends the flow.
                val result = try {
                    val response = api.pollSignIn(SignInPoll(body.signInId))
                    if (response.success) response.body() else null
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // Transient, keep waiting on the next interval.
                    null
                } ?: continue

                when (result.status) {
                    SignInPollResult.Status.pending -> {
                        // For example, a start interval of 5 followed by a pending result with
                        // interval 10 makes the next wait 10 s. A null interval keeps 5.
                        pollInterval = result.interval ?: pollInterval
                    }

                    SignInPollResult.Status.signed_in -> {
                        val token = result.token
                        val login = result.login
                        if (token != null && login != null) {
                            // The callback is awaited before the emit, so collectors see SignedIn
                            // only after it returns. If it throws, the exception leaves the flow
                            // and SignedIn is never emitted.
                            onSignedIn(token, login)
                            emit(SignInState.SignedIn(login))
                        } else {
                            emit(SignInState.Failed("The server's answer has no session."))
                        }
                        return@flow
                    }

                    SignInPollResult.Status.denied -> {
                        emit(SignInState.Denied)
                        return@flow
                    }

                    SignInPollResult.Status.expired -> {
                        emit(SignInState.Expired)
                        return@flow
                    }

                    SignInPollResult.Status.unknown_default_open_api -> {
                        // A status newer than this SDK, surface rather
                        // than spin on the interval forever.
                        emit(SignInState.Failed("The server's answer is newer than this SDK understands."))
                        return@flow
                    }
                }
            }
        }
    }

    /**
     * Signs out the session of [token] on the server.
     */
    public suspend fun signOut(token: String) {
        // A new client is built on each call so that the token's session is applied only to this
        // request, through withSession. The shared api stays without a session.
        val client = DefaultApi(
            baseUrl,
            httpClientEngine,
            { it.withSession { token } },
            JSON,
        )
        // Every failure except cancellation is swallowed, so callers get no sign that the
        // server-side sign-out failed.
        try {
            client.signOut()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // Failures are ignored.
        }
    }

    private companion object {
        val START_RETRY_DELAY = 3.seconds
        const val START_RETRIES = 2

        /**
         * Both DefaultApi instances share this configuration. ignoreUnknownKeys accepts fields
         * this SDK doesn't know. coerceInputValues turns unknown enum values and nulls into the
         * declared defaults for properties that have defaults.
         */
        val JSON = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }
    }
}
