package com.r0adkll.drop

import dropserver.DropServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DropTest {
    private val server = DropServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    @Test
    fun `J1 check offers the newest build on the channel`() = runBlocking {
        installApp(server)
        val drop = Drop(app)
        val result = drop.check()
        assertEquals("Stable02", (result as UpdateCheckResult.Available).update.buildId)
        assertEquals(DropState.UpdateAvailable(result.update, result), drop.state.value)
    }

    @Test
    fun `J2 check by build id refuses a malformed id and reports an expired build`() = runBlocking {
        installApp(server)
        val drop = Drop(app)
        assertTrue(drop.check("Stable-1") is UpdateCheckResult.Failed)
        val expired = drop.check("Expired1") as UpdateCheckResult.BuildExpired
        assertEquals("0.9", expired.build.versionName)
        assertEquals(DropState.NotInstallable(expired), drop.state.value)
    }

    @Test(expected = IllegalStateException::class)
    fun `J9 a manifest without Drop settings is refused`() {
        installApp(null)
        Drop(app)
    }
}
