/*
 * Robolectric tests that run the update client, policy and installer against a local HTTPS
 * UpdateServer. They cover the manifest size cap, redirect limits, the https-only rule, cache
 * invalidation, release validation and APK download checks. JUnit builds a fresh server and client
 * for every test method. Each test therefore configures its own manifest address, and the server
 * is shut down after each test.
 */
package br.com.talvetec.updates

import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = UpdateServer()
    private val client = UpdateClient(app)

    /**
     * Each test gets a fresh test WorkManager bound to the Robolectric application before any
     * client call runs.
     */
    @Before fun start() { WorkManagerTestInitHelper.initializeTestWorkManager(app) }
    @After fun stop() = server.shutdown()

    /**
     * runBlocking lets the tests call the suspending check synchronously.
     */
    private fun check() = runBlocking { client.check() }
    /**
     * Returns the message of whatever Exception the block throws. The test fails if nothing is
     * thrown.
     */
    private fun refusal(block: () -> Unit) = assertThrows(Exception::class.java, block).message

    @Test fun `check returns only a newer release and caps the manifest at 64 KiB`() {
        client.configure(server.serve(5))
        assertNull(check())
        // serve pads the notes so the body is exactly 65536 bytes. That is accepted, while 65537
        // bytes is refused.
        server.serve(6, length = 64 * 1024)
        assertEquals(6L, check()?.versionCode)
        server.serve(6, length = 64 * 1024 + 1)
        assertEquals("Manifesto excede 64 KiB.", refusal { check() })
    }

    /**
     * Counting from /r1 there are three hops, /r1 to /r2 to /r3 to /latest.json, so that check
     * succeeds. Starting at /r0 adds a fourth hop.
     */
    @Test fun `check follows three https redirects, refuses a fourth and an http hop, and configure refuses http`() {
        server.serve(6)
        server.redirect("/r0", "/r1")
        // A relative Location, resolved against /r1 to give /r2.
        server.redirect("/r1", "r2")
        server.redirect("/r2", server.url("/r3"))
        server.redirect("/r3", "/latest.json")
        // Points back at the same server over plain http, so the refusal comes from the hop and
        // not from the configured address.
        server.redirect("/plain", server.url("/latest.json").replace("https:", "http:"))
        client.configure(server.url("/r1"))
        assertEquals(6L, check()?.versionCode)
        client.configure(server.url("/r0"))
        assertEquals("Redirecionamentos demais no servidor de atualização.", refusal { check() })
        client.configure(server.url("/plain"))
        assertTrue(refusal { check() }!!.contains("https"))
        assertThrows(IllegalArgumentException::class.java) { client.configure("http://127.0.0.1/latest.json") }
        // The refused http configure leaves the previously accepted address in place.
        assertEquals(server.url("/plain"), client.manifestUrl)
    }

    @Test fun `a check whose address changes meanwhile neither returns nor caches the release`() {
        client.configure(server.serve(6))
        val served = server.routes.getValue("/latest.json")
        // Reconfigures the client while the manifest request is in flight, then serves the
        // original body.
        server.routes["/latest.json"] = { client.configure(server.url("/other.json")); served() }
        assertNull(check())
        assertNull(UpdateClient(app).cached())
    }

    @Test fun `cached keeps a newer release until the address is configured again or the app reaches it`() {
        client.configure(server.serve(6))
        check()
        // A new client instance still sees the release, so the cache outlives the object.
        assertEquals(server.release(6), UpdateClient(app).cached())
        // Configuring the same address again still clears the cached release.
        client.configure(client.manifestUrl)
        assertNull(client.cached())
        check()
        // Raises the installed version to 6 through the Robolectric package shadow. The cached
        // release 6 is then no longer newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 6
        assertNull(client.cached())
    }

    @Test fun `validate refuses another package, a non-https APK address, a malformed SHA-256 and a non-positive size`() {
        val release = server.release(6)
        UpdatePolicy.validate(release, "br.com.talvetec")
        // Each case breaks one field: the package, an http or relative or hostless or
        // space-containing APK address, a 63-char or non-hex hash, and a zero size.
        listOf(
            release.copy(packageName = "br.com.outro"),
            release.copy(apkUrl = "http://127.0.0.1/app.apk"), release.copy(apkUrl = "/app.apk"),
            release.copy(apkUrl = "https:///app.apk"), release.copy(apkUrl = "https://a b/app.apk"),
            release.copy(sha256 = release.sha256.drop(1)), release.copy(sha256 = "g" + release.sha256.drop(1)),
            release.copy(sizeBytes = 0)
        ).forEach { assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.validate(it, "br.com.talvetec") } }
    }

    @Test fun `prepare reports 0 to 100, and deletes and refuses a body over or under the size or with another SHA-256`() {
        val installer = UpdateInstaller(app)
        val release = server.release(6)
        val progress = mutableListOf<Int>()
        // The progress callback collects every reported value, and the returned file must hold the
        // exact served bytes.
        assertArrayEquals(server.apk, runBlocking { installer.prepare(release) { progress += it } }.readBytes())
        assertEquals(0, progress.first())
        assertEquals(100, progress.last())
        mapOf(
            release.copy(sizeBytes = release.sizeBytes - 1) to "APK maior que o anunciado.",
            release.copy(sizeBytes = release.sizeBytes + 1) to "Tamanho do APK diferente do anunciado.",
            release.copy(sha256 = "0".repeat(64)) to "SHA-256 do APK não confere."
        ).forEach { (refused, message) ->
            assertEquals(message, refusal { runBlocking { installer.prepare(refused) {} } })
            // After each refusal the updates cache directory must exist and be empty, so a partial
            // download is not left behind.
            assertEquals(0, File(app.cacheDir, "updates").list()!!.size)
        }
    }
}
