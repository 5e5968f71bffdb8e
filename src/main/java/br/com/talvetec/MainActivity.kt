/*
 * On creation, the activity sets its Compose content from a shared lambda object instead of an
 * inline block.
 */
package br.com.talvetec

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass call runs first so saved state is restored before any content is set.
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletonsMainActivityKt.materialThemeLambda)
    }
}
