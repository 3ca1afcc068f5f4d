// Stand-in release build of pt.liga.iptv for the update stand-in: aapt packs a manifest with the
// given version and a filler asset (the update manifest's floor is 1 MB), and the JDK's jar signer
// signs it with the stand-in key of stubs/tls/stand-in.p12, so it never carries the LIGA signer.
package pt.liga.iptv.stubs

import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import kotlin.random.Random

fun standInReleaseApk(dir: File, versionCode: Long, versionName: String): File {
    val build = File(dir, "apk-$versionCode").apply { mkdirs() }
    File(build, "AndroidManifest.xml").writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="pt.liga.iptv"
            android:versionCode="$versionCode" android:versionName="$versionName">
            <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29"/><application/></manifest>""",
    )
    File(build, "assets").mkdirs()
    File(build, "assets/filler.bin").writeBytes(Random(versionCode).nextBytes(1_100_000))
    val unsigned = File(build, "unsigned.apk")
    val aapt = ProcessBuilder(
        "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-A", "assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.name,
    ).directory(build).redirectErrorStream(true).start()
    val log = aapt.inputStream.bufferedReader().readText()
    check(aapt.waitFor() == 0) { log }
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File("stubs/tls/stand-in.p12").inputStream().use { load(it, password) }
    }
    val alias = keys.aliases().nextElement()
    val chain = CertificateFactory.getInstance("X.509").generateCertPath(keys.getCertificateChain(alias).toList())
    val signed = File(dir, "liga-$versionCode.apk")
    ZipFile(unsigned).use { zip ->
        signed.outputStream().use { JarSigner.Builder(keys.getKey(alias, password) as PrivateKey, chain).build().sign(zip, it) }
    }
    return signed
}
