/*
 * Tests Drop's device-code sign-in against a local DropServer. It covers an approval that opens
 * private builds; a denial, an expiry and a sign-in the server doesn't offer; signing out; a
 * session the server no longer knows; and a login without access. drop() starts each server,
 * points the app at it and builds a Drop. Every started server is stopped after the test.
 */
package com.r0adkll.drop

import dropserver.DropServer
import kotlin.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A list, because one test starts three servers and each must be stopped.
     */
    private val servers = mutableListOf<DropServer>()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing a server lets a test set signInLifetime or signInAvailable.
     */
    private fun drop(server: DropServer = DropServer()): Pair<Drop, DropServer> {
        servers += server.start()
        installApp(server)
        return Drop(app) to server
    }

    @After
    fun stop() = servers.forEach { it.stop() }

    @Test
    fun `signing in approves the code and opens private builds`() = runBlocking {
        val (drop, server) = drop()
        // Without a session the server refuses this private build with sign_in_required.
        assertEquals(UpdateCheckResult.SignInRequired, drop.check("Intern01"))
        assertEquals(SignInState.SignedIn("alice"), signIn(drop, server))
        assertEquals("alice", drop.signedInAs.value)
        assertEquals("Intern01", (drop.check("Intern01") as UpdateCheckResult.OpenedInApp).update.buildId)
    }

    @Test
    fun `sign-in that is denied, expires or isn't offered ends without a session`() {
        val (denying, server) = drop()
        assertEquals(SignInState.Denied, signIn(denying, server, action = "deny"))
        // With zero lifetime the code has expired before it can be approved, so the approval finds
        // no pending code and the poll answers expired.
        val (expiring, shortLived) = drop(DropServer(signInLifetime = Duration.ZERO))
        assertEquals(SignInState.Expired, signIn(expiring, shortLived))
        val (unavailable, off) = drop(DropServer(signInAvailable = false))
        assertEquals(SignInState.Unavailable, signIn(unavailable, off))
        // None of the three sign-ins stored a session.
        assertNull(DropStore(app).loadSession())
    }

    @Test
    fun `signing out revokes the token, and a check forgets a session the server refuses`() = runBlocking {
        val (drop, server) = drop()
        signIn(drop, server)
        // Kept so that it can be saved again after the server has revoked it.
        val session = DropStore(app).loadSession()!!
        drop.signOut()
        assertNull(drop.signedInAs.value)
        assertNull(DropStore(app).loadSession())

        // Saves the revoked token again; the check must answer SignInRequired and drop the session
        // that the server refuses.
        DropStore(app).saveSession(session)
        val stale = Drop(app)
        assertEquals(UpdateCheckResult.SignInRequired, stale.check("Intern01"))
        assertNull(stale.signedInAs.value)
        assertNull(DropStore(app).loadSession())
    }

    @Test
    fun `a login without access gets no access, not a sign-in`() = runBlocking {
        val (drop, server) = drop()
        // bob is not among the server's members, so private builds answer no_access.
        signIn(drop, server, login = "bob")
        assertEquals(UpdateCheckResult.NoAccess, drop.check("Intern01"))
        assertEquals(DropState.NotInstallable(UpdateCheckResult.NoAccess), drop.state.value)
        assertEquals("bob", drop.signedInAs.value)
    }
}
