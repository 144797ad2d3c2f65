/*
 * The Drop server's API on Ktor: update and build checks, and the device-code sign-in. Every call
 * returns the response whatever its status; callers read status and body themselves.
 */
package com.r0adkll.drop.api.apis

import com.r0adkll.drop.api.infrastructure.HttpResponse
import com.r0adkll.drop.api.models.BuildCheck
import com.r0adkll.drop.api.models.FormFactor
import com.r0adkll.drop.api.models.SignIn
import com.r0adkll.drop.api.models.SignInPoll
import com.r0adkll.drop.api.models.SignInPollResult
import com.r0adkll.drop.api.models.UpdateCheck
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json

/**
 * No call here checks the status. Each call wraps the raw Ktor response in HttpResponse, and the
 * body is decoded only when body() is called.
 */
public open class DefaultApi(
  private val baseUrl: String,
  httpClientEngine: HttpClientEngine? = null,
  httpClientConfig: ((HttpClientConfig<*>) -> Unit)? = null,
  json: Json = Json,
) {
  /**
   * There is one HttpClient for each DefaultApi, built when the object is constructed.
   */
  private val client: HttpClient = run {
    // expectSuccess = false keeps Ktor from throwing on non-2xx replies, so callers can read the
    // status. httpClientConfig runs last, so it can override the JSON setup or this flag.
    val configure: HttpClientConfig<*>.() -> Unit = {
      install(ContentNegotiation) { json(json) }
      expectSuccess = false
      httpClientConfig?.invoke(this)
    }
    // With no engine passed in, Ktor picks whichever engine it finds on the classpath.
    if (httpClientEngine != null) HttpClient(httpClientEngine, configure) else HttpClient(configure)
  }

  public suspend fun checkForUpdate(
    applicationId: String,
    channel: String,
    signerSha256: String,
    versionCode: Int,
    runId: String?,
    formFactor: FormFactor?,
  ): HttpResponse<UpdateCheck> = HttpResponse(
    client.get("$baseUrl/api/v1/updates/check") {
      installed(applicationId, channel, signerSha256, versionCode, runId, formFactor)
    },
    typeInfo<UpdateCheck>(),
  )

  /**
   * This sends the same installed-build query as checkForUpdate, and the build id goes into the
   * path.
   */
  public suspend fun checkBuild(
    buildId: String,
    applicationId: String,
    channel: String,
    signerSha256: String,
    versionCode: Int,
    runId: String?,
    formFactor: FormFactor?,
  ): HttpResponse<BuildCheck> = HttpResponse(
    client.get("$baseUrl/api/v1/builds/$buildId/check") {
      installed(applicationId, channel, signerSha256, versionCode, runId, formFactor)
    },
    typeInfo<BuildCheck>(),
  )

  public suspend fun startSignIn(): HttpResponse<SignIn> =
    HttpResponse(client.post("$baseUrl/api/v1/sign-in"), typeInfo<SignIn>())

  public suspend fun pollSignIn(signInPoll: SignInPoll): HttpResponse<SignInPollResult> = HttpResponse(
    client.post("$baseUrl/api/v1/sign-in/poll") {
      // The content type must be set so that the JSON converter installed above serializes
      // signInPoll.
      contentType(ContentType.Application.Json)
      setBody(signInPoll)
    },
    typeInfo<SignInPollResult>(),
  )

  /**
   * typeInfo<Unit> is passed because callers of signOut only need the status.
   */
  public suspend fun signOut(): HttpResponse<Unit> =
    HttpResponse(client.post("$baseUrl/api/v1/sign-out"), typeInfo<Unit>())

  /**
   * Both checks share this helper, so they send the same parameter names.
   */
  private fun HttpRequestBuilder.installed(
    applicationId: String,
    channel: String,
    signerSha256: String,
    versionCode: Int,
    runId: String?,
    formFactor: FormFactor?,
  ) {
    parameter("applicationId", applicationId)
    parameter("channel", channel)
    parameter("signerSha256", signerSha256)
    // versionCode is sent as its decimal text.
    parameter("versionCode", versionCode)
    // Ktor's parameter() adds nothing for a null value, so runId and formFactor are left out of
    // the query when null. A FormFactor is sent through its toString, which gives its value, such
    // as "wear".
    parameter("runId", runId)
    parameter("formFactor", formFactor)
  }
}
