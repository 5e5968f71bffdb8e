/*
 * Fetches a JSON update manifest over HTTP, parses it into an UpdateRelease and reports it only
 * when its version code is above the installed app's. The manifest URL and the last qualifying
 * manifest JSON live in the "updates" shared preferences. configure writes the URL and drops the
 * cached manifest, check refreshes it over the network, and cached re-reads it offline. check runs
 * on the IO dispatcher, opens the connection through connect, which follows redirects itself,
 * reads at most 64 KiB, then parses the body and checks it with UpdatePolicy.
 */
package br.com.talvetec.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateClient(context: Context) {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("updates", Context.MODE_PRIVATE)

    val manifestUrl: String get() = preferences.getString("manifestUrl", "https://updates.example/latest.json").orEmpty()

    fun getInstalledCode(): Long = packageInfo(context.packageName).code()

    fun configure(url: String) {
        // The returned URI is discarded, so this call matters only for what it rejects; a blank
        // URL skips it.
        if (url.isNotBlank()) UpdatePolicy.secureUri(url.trim())
        // Removing "available" keeps a release cached from the previous manifest from being
        // offered after the URL changes.
        preferences.edit().putString("manifestUrl", url.trim()).remove("available").apply()
        UpdateWorker.schedule(context, url.isNotBlank())
    }

    fun cached(): UpdateRelease? {
        // runCatching turns a failing read, such as a non-string value under "available", into
        // null.
        val raw = runCatching { preferences.getString("available", null) }.getOrNull() ?: return null
        // A cached manifest that no longer parses, or is no longer newer than the installed build,
        // yields null.
        return runCatching { parse(raw) }.getOrNull()?.takeIf { UpdatePolicy.isNewer(it, getInstalledCode()) }
    }

    suspend fun check(): UpdateRelease? = withContext(Dispatchers.IO) {
        val requestedUrl = manifestUrl
        if (requestedUrl.isBlank()) return@withContext null
        val json = connect(UpdatePolicy.secureUri(requestedUrl)).let { connection ->
            try {
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // With 4096-byte reads, sixteen full chunks reach exactly 65536 bytes; any
                        // further positive read then throws IllegalArgumentException.
                        require(output.size() + read <= 64 * 1024) { "Manifesto excede 64 KiB." }
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
            } finally {
                connection.disconnect()
            }
        }
        coroutineContext.ensureActive()
        val release = parse(json)
        val available = release.takeIf { UpdatePolicy.isNewer(it, getInstalledCode()) }
        // If configure changed the URL while this request ran, the stale result is neither cached
        // nor returned.
        if (requestedUrl == manifestUrl) {
            preferences.edit()
                .apply { if (available == null) remove("available") else putString("available", json) }
                .putLong("lastChecked", System.currentTimeMillis())
                .apply()
        }
        available.takeIf { requestedUrl == manifestUrl }
    }

    private fun parse(json: String): UpdateRelease {
        val source = JSONObject(json)
        // getInt throws a JSONException when schemaVersion is missing; any value other than 1 is
        // rejected.
        require(source.getInt("schemaVersion") == 1) { "Formato de atualização não suportado." }
        return UpdateRelease(
            versionCode = source.getLong("versionCode"),
            versionName = source.getString("versionName"),
            packageName = source.getString("packageName"),
            apkUrl = source.getString("apkUrl"),
            sha256 = source.getString("sha256"),
            sizeBytes = source.getLong("sizeBytes"),
            notes = source.optString("notes").take(4_000)
        ).also { UpdatePolicy.validate(it, context.packageName) }
    }

    private fun packageInfo(name: String): PackageInfo =
        context.packageManager.getPackageInfo(name, 0)

    /**
     * Uses longVersionCode on API 28 and later, otherwise the deprecated int versionCode widened
     * to Long.
     */
    private fun PackageInfo.code(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()

    // Redirects are followed manually so every target passes UpdatePolicy.secureUri.
    private fun connect(initial: URI): HttpURLConnection {
        var current = initial
        // Four attempts allow the first request plus three redirects; a fourth redirect ends at
        // the error below.
        repeat(4) {
            val connection = (current.toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
                useCaches = false; setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> return connection
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER, 307, 308 -> {
                        val redirected = connection.getHeaderField("Location")
                            ?: error("Redirecionamento sem destino.")
                        current = UpdatePolicy.secureUri(current.resolve(redirected).toString())
                        connection.disconnect()
                    }
                    else -> error("Servidor de atualização respondeu HTTP ${connection.responseCode}.")
                }
            } catch (failure: Exception) {
                // This covers the non-2xx error above as well; on HTTP_OK the connection stays
                // open and check disconnects it.
                connection.disconnect()
                throw failure
            }
        }
        error("Redirecionamentos demais no servidor de atualização.")
    }
}
