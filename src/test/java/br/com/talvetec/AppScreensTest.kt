package br.com.talvetec

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Size
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import br.com.talvetec.storage.CaptureStore
import br.com.talvetec.updates.UpdateClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app as a device would (its start-up provider, then MainActivity), with no update address, so the gate opens at once. */
    private fun launch(cameraGranted: Boolean = true) {
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.talvetec.androidx-startup")
        UpdateClient(app).configure("")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("RESULTADOS")
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun `home without the camera permission asks for it and keeps capture closed`() {
        launch(cameraGranted = false)
        compose.onNodeWithText("AUTORIZAR CÂMERA").assertExists()
        compose.onNodeWithText("CADASTRAR DIGITAL").assertIsNotEnabled()
        compose.onNodeWithText("CAPTURAR AMOSTRA").assertIsNotEnabled()
    }

    @Test fun `home with the permission opens the camera screen on the back camera`() {
        // Sizes no larger than Robolectric's 320×470 display, which CameraX's preview is held to.
        addCamera(app, "0", sizes = listOf(Size(320, 240)))
        launch()
        compose.onNodeWithText("AUTORIZAR CÂMERA").assertDoesNotExist()
        compose.onNodeWithText("CADASTRAR DIGITAL").assertIsEnabled()
        click("CAPTURAR AMOSTRA")
        waitFor("Câmera ativa: 0")
        compose.onNodeWithText("CAPTURAR").assertIsEnabled()
        click("‹ VOLTAR")
        waitFor("CADASTRAR DIGITAL")
    }

    @Test fun `version shows the back camera report and copies it`() {
        addCamera(app, "0")
        launch()
        click("VERSÃO")
        waitFor("Câmera traseira ID: 0")
        click("COPIAR DIAGNÓSTICO")
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.contains("Modelo:") && copied.contains("Câmera traseira ID: 0"))
    }

    @Test fun `results review shares both files and keeps a processed copy`() {
        forgetFileProviderRoots()
        val store = CaptureStore(app)
        val saved = store.inspectAndSave(writeJpeg(store.newOriginal(), 64, 48, Color.RED), "0", 2f)
        launch()
        click("RESULTADOS")
        waitFor("Resolução REAL do JPEG: 64 × 48 px")
        click("VER E ENVIAR ÚLTIMA CAPTURA")
        // The photo and its figures arrive from a background decode and push the buttons down.
        waitFor("Aprovada")
        click("ENVIAR AO DEPARTAMENTO")
        waitFor("Compartilhamento aberto")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf(File(saved.path).name, "${File(saved.path).nameWithoutExtension}_relatorio.json"), uris.map { it.lastPathSegment })
        click("MANTER NO APARELHO")
        waitFor("Cópia processada")
        val processed = File(saved.path.replace("original_", "processed_"))
        assertTrue(processed.length() > 0 && File(processed.path.removeSuffix(".jpg") + ".json").isFile)
        waitFor("CADASTRAR DIGITAL")
    }
}
