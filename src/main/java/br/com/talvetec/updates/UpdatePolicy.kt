package br.com.talvetec.updates

import java.net.URI

object UpdatePolicy {
    // Guards the manifest address, every redirect hop and the APK address.
    fun secureUri(url: String): URI {
        val uri = runCatching { URI(url) }.getOrNull()
        require(uri != null && uri.isAbsolute && uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
            "Endereço de atualização inválido: use https."
        }
        return uri
    }

    fun isNewer(release: UpdateRelease, installedCode: Long): Boolean = release.versionCode > installedCode

    fun validate(release: UpdateRelease, packageName: String) {
        require(release.packageName == packageName) { "Atualização de outro aplicativo." }
        secureUri(release.apkUrl)
        require(release.sha256.matches(Regex("[0-9a-fA-F]{64}"))) { "SHA-256 da atualização inválido." }
        require(release.sizeBytes > 0) { "Tamanho da atualização inválido." }
    }
}
