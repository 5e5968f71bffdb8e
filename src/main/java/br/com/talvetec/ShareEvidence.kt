/*
 * Prepares a share intent for a saved capture on the IO dispatcher, then opens a chooser and
 * reports the outcome in a status state.
 */
package br.com.talvetec

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import br.com.talvetec.storage.EvidenceShare
import br.com.talvetec.storage.SavedCapture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareEvidence(
    context: Context,
    capture: SavedCapture,
    captureKind: MutableState<String>,
    shareStatus: MutableState<String>,
) {
    // Only building the intent is inside runCatching. A failure there sets the failure message,
    // while an exception thrown by startActivity is not caught here.
    runCatching {
        withContext(Dispatchers.IO) {
            EvidenceShare.intent(
                context = context,
                capture = capture,
                kind = captureKind.value,
            )
        }
    }.onSuccess { intent ->
        context.startActivity(Intent.createChooser(intent, "Enviar ao departamento"))
        shareStatus.value = "Compartilhamento aberto"
    }.onFailure {
        shareStatus.value = "Falha ao preparar envio: ${it.message}"
    }
}
