/*
 * Holds the app behind a mandatory update check, and offers a small panel for checking by hand.
 * MandatoryUpdateGate starts with any cached update and shows a spinner while UpdateClient.check
 * runs on the IO dispatcher, then shows the wrapped content. If an update is known, a dialog that
 * cannot be dismissed covers the content. Its button runs UpdateInstaller.prepare and keeps the
 * returned file. It then either installs that file or asks for install permission first, and the
 * permission result installs the same file. CompactUpdatePanel checks when asked and opens the
 * update URL in a browser.
 */
package br.com.talvetec.updates

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MandatoryUpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val client = remember { UpdateClient(context) }
    val installer = remember { UpdateInstaller(context) }
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(true) }
    // Starting from the cached update lets the dialog appear while the check is still running. A
    // successful check that returns null clears it, while a failed check keeps the cached value.
    var available by remember { mutableStateOf(client.cached()) }
    var prepared by remember { mutableStateOf<File?>(null) }
    var progress by remember { mutableIntStateOf(0) }
    var downloading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Runs when the user returns from the permission screen. It ignores the result code and asks
    // canInstall again. If no file was prepared, or permission is still missing, nothing happens.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val apk = prepared ?: return@rememberLauncherForActivityResult
        if (installer.canInstall()) runCatching { installer.install(apk) }.onFailure { error = "Não foi possível abrir o instalador: ${it.message}" }
    }
    LaunchedEffect(Unit) {
        // Failures are swallowed, and checking turns false either way, so a network error still
        // lets the user into the content.
        runCatching { withContext(Dispatchers.IO) { client.check() } }
            .onSuccess { available = it }
        checking = false
    }
    when {
        // The wrapped content is not composed at all until the check finishes.
        checking -> Box(Modifier.fillMaxSize(), Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(); Text("Verificando atualização…") } }
        else -> content()
    }
    val update = available
    // Composed after the content so it draws on top. The empty onDismissRequest and the
    // DialogProperties below block dismissal by back press or outside tap.
    if (update != null) AlertDialog(
        onDismissRequest = {},
        title = { Text("Atualização obrigatória") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("A versão ${update.versionName} está disponível. Atualize para continuar usando o aplicativo.")
                if (update.notes.isNotBlank()) Text(update.notes)
                if (downloading) {
                    // The progress value is a percentage, so 45 becomes 0.45 for the bar.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("Baixando e verificando: $progress%")
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { Button(
            enabled = !downloading,
            onClick = { scope.launch {
                // Clears the message from the last attempt so a retry starts without it.
                downloading = true; error = ""
                // mapCatching sends errors thrown by install or by launching the permission screen
                // to the same onFailure as download errors.
                runCatching { installer.prepare(update) { progress = it } }
                    .mapCatching { apk ->
                        prepared = apk
                        // Once prepared holds the file, the button label changes to the install
                        // wording, and later permission grants reuse this file.
                        if (installer.canInstall()) installer.install(apk) else permission.launch(installer.permissionIntent())
                    }
                    .onFailure { error = "Falha na atualização: ${it.message}" }
                downloading = false
            } }
        ) { Text(if (prepared == null) "BAIXAR E ATUALIZAR" else "INSTALAR ATUALIZAÇÃO") } },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

@Composable fun CompactUpdatePanel() {
    val context = LocalContext.current
    val client = remember { UpdateClient(context) }
    val scope = rememberCoroutineScope()
    // A fixed string until the first check replaces it.
    var status by remember { mutableStateOf("Versão instalada: 0.5.1") }
    var busy by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf(client.cached()) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(status)
        // Hands apkUrl to a browser-capable app instead of installing in-app.
        update?.let { Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.apkUrl)).addCategory(Intent.CATEGORY_BROWSABLE)) }) { Text("ATUALIZAR PARA ${it.versionName}") } }
        OutlinedButton(enabled = !busy, onClick = { scope.launch { busy = true
            // A null result means no update, which also hides the update button.
            runCatching { client.check() }
                .onSuccess { update = it; status = if (it == null) "Aplicativo atualizado." else "Versão ${it.versionName} disponível." }
                .onFailure { status = "Não foi possível verificar: ${it.message}" }
            // Reached after success or failure, so the check button is always enabled again.
            busy = false
        } }) { Text(if (busy) "VERIFICANDO…" else "VERIFICAR AGORA") }
    }
}
