package br.com.talvetec.updates

import java.net.InetAddress
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

/** HTTPS on 127.0.0.1 with a certificate HttpsURLConnection trusts; serves [routes] by path, else 404. */
class UpdateServer {
    /**
     * Deterministic 200000-byte body. The multiply wraps when converted to a byte.
     */
    val apk = ByteArray(200_000) { (it * 31).toByte() }
    val routes = mutableMapOf<String, () -> MockResponse>()
    private val server = MockWebServer()

    init {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
        // The false argument means no proxy tunnelling is expected.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // Sets the JVM-wide default, so every later HttpsURLConnection trusts only this
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = routes[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        routes["/app.apk"] = { MockResponse().setBody(Buffer().write(apk)) }
    }

    fun url(path: String) = server.url(path).toString()

    /**
     * sha256 is the lowercase hex digest of apk, and the size is 200000.
     */
    fun release(code: Long) = UpdateRelease(
        code, "0.$code.0", "br.com.talvetec", url("/app.apk"),
        MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, apk.size.toLong(), ""
    )

    /** Serves the release's manifest at /latest.json, its notes padded so the body has [length] bytes. */
    fun serve(code: Long, length: Int? = null): String {
        val release = release(code)
        fun json(notes: String) = JSONObject().put("schemaVersion", 1).put("versionCode", code).put("versionName", release.versionName)
            .put("packageName", release.packageName).put("apkUrl", release.apkUrl).put("sha256", release.sha256)
            .put("sizeBytes", release.sizeBytes).put("notes", notes).toString()
        // Padding equals the target length minus the empty-notes JSON length. For example, 400
        // bytes and a 65536-byte target give 65136 x's. With no length, there is no padding.
        val body = json("x".repeat(length?.minus(json("").length) ?: 0))
        routes["/latest.json"] = { MockResponse().setBody(body) }
        return url("/latest.json")
    }

    /**
     * Location is sent as given, so both relative and absolute targets can be tested.
     */
    fun redirect(from: String, to: String) { routes[from] = { MockResponse().setResponseCode(302).setHeader("Location", to) } }

    fun shutdown() = server.shutdown()
}
