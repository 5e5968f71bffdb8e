package br.com.talvetec.updates

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import br.com.talvetec.MainActivity
import br.com.talvetec.forgetFileProviderRoots
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val server = UpdateServer()

    @Before fun start() { WorkManagerTestInitHelper.initializeTestWorkManager(app) }
    @After fun stop() = server.shutdown()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performScrollTo().performClick() }

    @Test fun `mandatory gate downloads the newer release, asks for the install grant, then opens the installer`() {
        forgetFileProviderRoots()
        UpdateClient(app).configure(server.serve(6))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("Atualização obrigatória")
        compose.onNodeWithText("BAIXAR E ATUALIZAR").performClick()
        waitFor("INSTALAR ATUALIZAÇÃO")
        val permission = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:br.com.talvetec", permission.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(permission, Activity.RESULT_OK, null)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, install.flags)
        // The installer reads the APK through the app's FileProvider, as the manifest declares it.
        Robolectric.setupContentProvider(FileProvider::class.java)
        assertArrayEquals(server.apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test fun `mandatory gate reports an installer that cannot open and lets the user try again`() {
        forgetFileProviderRoots()
        UpdateClient(app).configure(server.serve(6))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Atualização obrigatória")
        compose.onNodeWithText("BAIXAR E ATUALIZAR").performClick()
        waitFor("Falha na atualização")
        compose.onNodeWithText("INSTALAR ATUALIZAÇÃO").assertIsEnabled()
    }

    @Test fun `update panel saves the address and finds the release`() {
        UpdateClient(app).configure("")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        click("ATUALIZAÇÃO")
        val url = server.serve(6)
        compose.onNodeWithText("Endereço do manifesto").performTextInput(url)
        click("Salvar")
        waitFor("Nova versão disponível.")
        compose.onNodeWithText("Versão 0.6.0 disponível", substring = true).assertExists()
        assertEquals(url, UpdateClient(app).manifestUrl)
    }

    @Test fun `compact panel reports an older release as up to date`() {
        UpdateClient(app).configure(server.serve(4))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        click("VERSÃO")
        click("VERIFICAR AGORA")
        waitFor("Aplicativo atualizado.")
    }

    @Test fun `configure schedules the periodic check, its worker notifies when allowed, and a blank address cancels it`() {
        fun state() = WorkManager.getInstance(app).getWorkInfosByTag(UpdateWorker::class.java.name).get().single().state
        val worker = TestListenableWorkerBuilder<UpdateWorker>(app).build()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        UpdateClient(app).configure(server.url("/missing.json"))
        assertEquals(WorkInfo.State.ENQUEUED, state())
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
        UpdateClient(app).configure(server.serve(6))
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { worker.doWork() }
        val opens = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        UpdateClient(app).configure("")
        assertEquals(WorkInfo.State.CANCELLED, state())
    }
}
