package com.r0adkll.drop

import com.r0adkll.drop.api.apis.DefaultApi
import com.r0adkll.drop.api.models.BuildCheck
import com.r0adkll.drop.api.models.ErrorCode
import com.r0adkll.drop.api.models.UpdateCheck
import com.r0adkll.drop.api.models.FormFactor as DeviceFormFactor
import io.ktor.client.engine.HttpClientEngine
import io.ktor.serialization.ContentConvertException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The client-side half of Drop's in-app updates: asks the server what — if anything — this installed
 * build can move to.
 *
 * Every call reports the [InstalledBuild] — package, channel, certificate, `versionCode` — so the
 * server answers for *this* installation. The channel comes from that report.
 *
 * @param serverUrl the Drop server; a trailing `/` is tolerated.
 * @param httpClientEngine optional Ktor engine; inject a [io.ktor.client.engine.mock.MockEngine] in
 * tests.
 * @param sessionToken supplies the session token, or `null` for none.
 */
public class UpdateChecker(
  serverUrl: String,
  httpClientEngine: HttpClientEngine? = null,
  private val sessionToken: () -> String? = { null },
) {

  private val api = DefaultApi(
    serverUrl.trimEnd('/'),
    httpClientEngine,
    { config -> config.withSession(sessionToken) },
    JSON,
  )

  /**
   * Asks whether [installed] can move to a newer Build.
   *
   * A lost connection, an HTTP error or an answer this SDK can't read becomes
   * [UpdateCheckResult.Failed]. A [CancellationException] is rethrown — a cancelled check
   * must stay cancelled.
   */
  public suspend fun check(installed: InstalledBuild): UpdateCheckResult {
    val response = try {
      // Only a Wear form factor is sent to the server; every other form factor sends null, so the
      // server never sees a non-Wear value. The Long-typed versionCode is passed through toInt().
      api.checkForUpdate(
        applicationId = installed.applicationId,
        channel = installed.channel,
        signerSha256 = installed.signerSha256,
        versionCode = installed.versionCode.toInt(),
        runId = installed.runId,
        formFactor = if (installed.formFactor == FormFactor.Wear) DeviceFormFactor.wear else null,
      )
    } catch (e: CancellationException) {
      // This catch must come before the general one, because CancellationException is itself an
      // Exception; kotlinx.coroutines uses this same type on the JVM.
      throw e
    } catch (e: Exception) {
      return UpdateCheckResult.Failed(
        message = "The Update check couldn't reach the server.",
        cause = e,
      )
    }

    // 403 and 404 are read before the success check because they have their own results rather
    // than a generic HTTP failure. Here a 404 means the server doesn't know this app.
    when (response.status) {
      403 -> return refusal(response.response)
      404 -> return UpdateCheckResult.UnknownProduct
    }
    // Any other non-success status, such as 500, ends the check here, with the status code in the
    // message and the body never read.
    if (!response.success) {
      return UpdateCheckResult.Failed(
        message = "The server answered the Update check with HTTP ${response.status}.",
      )
    }

    // The body is decoded only now, so both a kotlinx serialization error and a Ktor conversion
    // error can be thrown here; both give the same Failed result.
    val body = try {
      response.body()
    } catch (e: SerializationException) {
      return UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
        cause = e,
      )
    } catch (e: ContentConvertException) {
      return UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
        cause = e,
      )
    }

    // The update is converted once, before the status is matched; it stays null when the body
    // carries none.
    val update = body.update?.toUpdate()
    return when (body.status) {
      UpdateCheck.Status.up_to_date -> UpdateCheckResult.UpToDate
      // The update and reinstall_required statuses need an update, so a body without one becomes
      // missingUpdate() rather than an Available or ReinstallRequired with nothing inside.
      UpdateCheck.Status.update ->
        if (update != null) UpdateCheckResult.Available(update) else missingUpdate()
      UpdateCheck.Status.reinstall_required ->
        if (update != null) UpdateCheckResult.ReinstallRequired(update) else missingUpdate()
      // Unlike the other statuses, channel_ended accepts a missing update and passes the null
      // through.
      UpdateCheck.Status.channel_ended -> UpdateCheckResult.ChannelEnded(update, installed.channel)
      // This status gets the same Failed as an unreadable body, which keeps the when exhaustive.
      UpdateCheck.Status.unknown_default_open_api -> UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
      )
    }
  }

  /**
   * Asks whether an exact [buildId] can reach [installed], or what happened to said Build instead.
   *
   * A lost connection, an HTTP error or an answer this SDK can't read becomes
   * [UpdateCheckResult.Failed], and a malformed [buildId] is refused before the server is asked.
   * A [CancellationException] is rethrown — a cancelled check must stay cancelled.
   *
   * @param buildId the 8-character Drop Build ID, read out of a deeplink.
   */
  public suspend fun check(
    installed: InstalledBuild,
    buildId: String,
  ): UpdateCheckResult {
    // A malformed ID never reaches the network. For example, "a1B2c3D4" passes, while "a1B2-c3D"
    // or a 9-character ID is refused at once.
    if (!BUILD_ID.matches(buildId)) {
      return UpdateCheckResult.Failed(message = "\"${buildId}\" isn't a Drop Build ID.")
    }

    val response = try {
      api.checkBuild(
        buildId = buildId,
        applicationId = installed.applicationId,
        channel = installed.channel,
        signerSha256 = installed.signerSha256,
        versionCode = installed.versionCode.toInt(),
        runId = installed.runId,
        formFactor = if (installed.formFactor == FormFactor.Wear) DeviceFormFactor.wear else null,
      )
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return UpdateCheckResult.Failed(
        message = "The check couldn't reach the server.",
        cause = e,
      )
    }

    when (response.status) {
      403 -> return refusal(response.response)
      // Unlike the first check, a 404 here means this Build is missing. It becomes a Failed naming
      // the buildId, not UnknownProduct.
      404 -> return UpdateCheckResult.Failed(
        message = "Drop has no Build $buildId of this app.",
      )
    }
    if (!response.success) {
      return UpdateCheckResult.Failed(
        message = "The server answered the check with HTTP ${response.status}.",
      )
    }

    val body = try {
      response.body()
    } catch (e: SerializationException) {
      return UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
        cause = e,
      )
    } catch (e: ContentConvertException) {
      return UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
        cause = e,
      )
    }

    val update = body.update?.toUpdate()
    return when (body.status) {
      BuildCheck.Status.installed -> UpdateCheckResult.AlreadyInstalled
      // An expired status is only usable with its expired details; without them the result is
      // Failed rather than a BuildExpired with no Build.
      BuildCheck.Status.expired -> {
        val expired = body.expired
        if (expired != null) {
          UpdateCheckResult.BuildExpired(expired.toExpiredBuild())
        } else {
          UpdateCheckResult.Failed(message = "The server's answer has no expired Build.")
        }
      }
      BuildCheck.Status.reinstall_required ->
        if (update != null) UpdateCheckResult.ReinstallRequired(update) else missingUpdate()
      BuildCheck.Status.update ->
        if (update != null) UpdateCheckResult.Available(update) else missingUpdate()
      // The install status maps to OpenedInApp and, like the update statuses, needs an update in
      // the body.
      BuildCheck.Status.install ->
        if (update != null) UpdateCheckResult.OpenedInApp(update) else missingUpdate()
      BuildCheck.Status.unknown_default_open_api -> UpdateCheckResult.Failed(
        message = "The server's answer is newer than this SDK understands.",
      )
    }
  }

  // Both checks share this result for a status that promises an update when the body holds none.
  private fun missingUpdate(): UpdateCheckResult.Failed =
    UpdateCheckResult.Failed(message = "The server's answer has no Update.")

  // A 403 is either a signed-in user without access, or no usable session at all.
  private suspend fun refusal(response: io.ktor.client.statement.HttpResponse): UpdateCheckResult =
    when (errorCode(response)) {
      // Only the no_access error code means a signed-in user without access. Any other value
      // errorCode() gives, unknown ones included, is treated as SignInRequired.
      ErrorCode.no_access -> UpdateCheckResult.NoAccess
      else -> UpdateCheckResult.SignInRequired
    }

  private companion object {
    /**
     * The server's reply, read leniently: unknown keys are ignored and values this SDK can't
     * take are coerced to their defaults.
     */
    val JSON: Json = Json {
      // A reply field that this SDK's models don't declare is skipped rather than failing the
      // decode.
      ignoreUnknownKeys = true
      coerceInputValues = true
    }

    // A Drop Build ID: 8 letters or digits. Checked before any request leaves the device.
    val BUILD_ID = Regex("^[0-9A-Za-z]{8}$")
  }
}
