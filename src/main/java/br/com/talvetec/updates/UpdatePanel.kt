/*
 * Shows a Compose panel for in-app updates: the user sets a manifest address, sees any pending
 * release and opens its APK link in the browser. UpdateClient holds the address and performs the
 * checks, and the panel copies its results into remembered state. An effect keyed on the saved
 * address passes to UpdateWorker whether an address is set, and polls quietly while the screen is
 * resumed. Manual checks and saves write their outcome to a status line, and the checking flag
 * locks the controls during a manual check.
 */
package br.com.talvetec.updates

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun UpdatePanel() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val client = remember { UpdateClient(context) }
    val scope = rememberCoroutineScope()
    // editedUrl is the text-field draft; manifestUrl changes only after configure succeeds and is
    // the effect key, so only a saved address restarts scheduling and polling.
    var editedUrl by remember { mutableStateOf(client.manifestUrl) }
    var manifestUrl by remember { mutableStateOf(client.manifestUrl) }
    var status by remember { mutableStateOf("") }
    // Starts from the client's cached release, so a known update shows before any network call.
    var available by remember { mutableStateOf(client.cached()) }
    var checking by remember { mutableStateOf(false) }
    // The address editor starts open when no address is configured.
    var editing by remember { mutableStateOf(client.manifestUrl.isBlank()) }

    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        status = if (granted) "Notificações autorizadas." else "Você verá novas versões ao abrir o app."
    }

    // On success available is replaced even when notifyResult is false, so background polls
    // refresh the release silently; on failure the previous release stays shown.
    suspend fun check(notifyResult: Boolean) {
        try {
            val found = client.check()
            available = found
            if (notifyResult) status = if (found == null) "Aplicativo atualizado." else "Nova versão disponível."
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (notifyResult) status = "Não foi possível consultar: ${error.message}"
        }
    }

    LaunchedEffect(lifecycleOwner, manifestUrl) {
        UpdateWorker.schedule(context, active = client.manifestUrl.isNotBlank())
        // Poll silently every 15 minutes while the screen is resumed.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                if (client.manifestUrl.isNotBlank()) check(notifyResult = false)
                // The check comes before the delay, so each return to RESUMED checks at once; the
                // wait is 900,000 ms.
                delay(15L * 60L * 1000L)
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("ATUALIZAÇÕES · versão 0.5.1", style = MaterialTheme.typography.titleMedium)
        if (client.manifestUrl.isBlank()) {
            Text("Configure o endereço de distribuição para receber novas versões.")
        }
        available?.let { release ->
            Text("Versão ${release.versionName} disponível · ${release.sizeBytes / (1024 * 1024)} MiB")
            if (release.notes.isNotBlank()) Text(release.notes)
            Button(
                onClick = {
                    val opened = runCatching {
                        // runCatching turns a failed launch, such as no browsable activity for the
                        // URL, into a status message instead of a crash.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl)).apply { addCategory(Intent.CATEGORY_BROWSABLE) },
                        )
                    }
                    if (opened.isSuccess) {
                        status = "O navegador fará o download. Confirme a instalação no Android."
                    }
                    opened.exceptionOrNull()?.let { error ->
                        status = "Não foi possível abrir o navegador: ${error.message}"
                    }
                },
                enabled = !checking,
            ) { Text("Baixar atualização") }
        }
        if (status.isNotBlank()) Text(status)
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Set before the check and cleared in finally, so the controls unlock even
                    // when the check throws or is cancelled.
                    checking = true
                    try {
                        check(notifyResult = true)
                    } finally {
                        checking = false
                    }
                }
            },
            enabled = !checking && client.manifestUrl.isNotBlank(),
        ) { Text("Procurar atualizações") }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices get no
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OutlinedButton(
                onClick = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            ) { Text("Permitir avisos") }
        }
        TextButton(onClick = { editing = !editing }) { Text("Endereço de distribuição") }
        if (editing) {
            OutlinedTextField(
                value = editedUrl,
                onValueChange = { editedUrl = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checking,
                label = { Text("Endereço do manifesto") },
                singleLine = true,
            )
            OutlinedButton(
                onClick = {
                    runCatching {
                        // Any exception thrown by configure becomes the status text via onFailure.
                        // The URL is then read back from the client, and the old release is
                        // cleared so it cannot remain shown under the new address.
                        client.configure(editedUrl)
                        manifestUrl = client.manifestUrl
                        available = null
                    }.onSuccess {
                        status = "Endereço salvo."
                        // This check does not set checking, so the controls stay enabled while it
                        // runs.
                        scope.launch { check(notifyResult = true) }
                    }.onFailure { status = it.message.orEmpty() }
                },
                enabled = !checking,
            ) { Text("Salvar") }
        }
    }
}
