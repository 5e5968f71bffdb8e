package br.com.talvetec

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, where Robolectric is the Android host:
 * `mvn -B test -Dtest=RunApp [-Dclicks="VERSÃO,VOLTAR"]`. It does what Android does on a launch
 * (starts the providers that the manifest declares, then MainActivity), prints the screen's texts,
 * then clicks each text given in `clicks` and prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(FileProvider::class.java)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        show()
        System.getProperty("clicks").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            println("> $it")
            compose.onNodeWithText(it).performClick()
            show()
        }
    }

    private fun show() {
        compose.waitForIdle()
        // The update check runs off the main thread; the screen settles when it ends.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Verificando", substring = true).fetchSemanticsNodes().isEmpty() }
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
