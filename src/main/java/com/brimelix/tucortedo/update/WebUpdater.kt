/*
 * Checks a signed release manifest on the app's own website, downloads a newer APK into the cache
 * and hands it to the system installer once it has been verified. The lifecycle callbacks start
 * checks and a polling loop, and checkNow reads the manifest with readRelease. After that, prepare
 * and download fetch the file, validApk checks it, and promptInstall opens the installer. Compose
 * state (status, progress, busy, the two switches) is written on the main thread and read by
 * UpdateSettings, which the companion's SettingsEntry renders for the activity that owns the
 * registered updater. The flags busy, work, waitingForPermission and installing keep checks,
 * dialogs and installs from overlapping.
 */
package com.brimelix.tucortedo.update

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brimelix.tucortedo.mobile.NativeAppConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Locale

// Comprueba, valida y descarga APK fuera de Google Play.
class WebUpdater(private val activity: FragmentActivity) : DefaultLifecycleObserver {
    /**
     * Metadata from the verified manifest: version code, version name, expected SHA-256 hex and
     * exact byte length. As a data class, equality covers all four fields, which is what lets
     * checkNow reuse a cached file.
     */
    private data class Release(val code: Long, val name: String, val hash: String, val bytes: Long)
    private val manifestUrl = "${NativeAppConfig.WEB_URL.trimEnd('/')}/assets/downloads/android-update.txt"
    private val apkBase = "${NativeAppConfig.WEB_URL.trimEnd('/')}/assets/downloads/"
    /**
     * Upper bound for the declared APK size: 200 × 1024 × 1024 = 209,715,200 bytes.
     */
    private val maxApk = 200L * 1024L * 1024L
    private val pm = activity.packageManager
    /**
     * Download directory inside the app cache. It holds at most the verified candidate.apk plus
     * the temporary part file while a download runs.
     */
    private val dir = File(activity.cacheDir, "web-updates")
    private val prefs = activity.getSharedPreferences("tcd_web_update", Context.MODE_PRIVATE)
    private var automatic by mutableStateOf(prefs.getBoolean("automatic_v2", true))
    private var wifiOnly by mutableStateOf(prefs.getBoolean("wifi_only_v2", true))
    /**
     * Index into copy's combined string list. 8 is the first entry of the settings list, shown
     * before any check has run.
     */
    private var status by mutableStateOf(8)
    /**
     * Download percentage from 0 to 100. Null hides the progress bar so UpdateSettings shows the
     * status text instead.
     */
    private var progress by mutableStateOf<Int?>(null)
    private var busy by mutableStateOf(false)
    /**
     * Repeating check loop. It runs only between onResume and onPause.
     */
    private var polling: Job? = null
    /**
     * The current check, download or install coroutine. checkNow and startDownload refuse to start
     * while it is active.
     */
    private var work: Job? = null
    private var dialog: AlertDialog? = null
    /**
     * Last release that was downloaded and verified, with its file. It is reused when the same
     * manifest comes back and cleared when a check finds nothing newer or re-verification fails.
     */
    private var ready: Pair<Release, File>? = null
    /**
     * Set while the system settings screen for unknown sources is open, so the next onResume
     * re-offers the install instead of running a check.
     */
    private var waitingForPermission = false
    /**
     * Elapsed-realtime timestamp of the last started check, handed to WebUpdatePolicy.shouldCheck.
     */
    private var lastAttempt: Long? = null
    private var deferredCode: Long? = null
    /**
     * Elapsed-realtime deadline for the deferred version code. 0 together with a null deferredCode
     * means nothing is deferred.
     */
    private var deferredUntil = 0L
    /**
     * True after the installer intent is launched. If the app is still running at the next
     * onResume, the user came back without installing, so that release is deferred.
     */
    private var installing = false

    init {
        // Registers this instance in the companion's weak reference so SettingsEntry can find it
        // without holding the activity alive.
        current = WeakReference(this)

        // Borra la marca guardada de la última comprobación.
        prefs.edit().remove("last_successful_check").apply()

        // If the activity is already resumed, the lifecycle replays events up to its current
        // state, so onResume can run right after construction.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Requires the activity to be alive and at least RESUMED, so checks, dialogs and toasts happen
     * only in the foreground.
     */
    private val active get() = !activity.isFinishing && !activity.isDestroyed && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    /**
     * API 28 and later use the signing-certificate API, and older releases fall back to the
     * deprecated signatures flag. installed and validApk use the same flags so their signer lists
     * compare like for like.
     */
    private fun signingFlags() = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    private fun installed() = pm.getPackageInfo(activity.packageName, signingFlags())

    /**
     * Returns the raw certificate bytes of the APK contents signers. A missing signing info or
     * signature array gives an empty list, which makes the single() and singleOrNull() calls in
     * the callers fail.
     */
    private fun signers(info: PackageInfo): List<ByteArray> = (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners?.map { it.toByteArray() } else @Suppress("DEPRECATION") info.signatures?.map { sig -> sig.toByteArray() }) ?: emptyList()

    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "".format(Locale.ROOT, it.toInt() and 255) }

    /**
     * Builds every HTTP request this class makes. require throws IllegalArgumentException unless
     * the URL is the manifest URL or an APK under apkBase whose file name matches the
     * version-and-code pattern.
     */
    private fun connection(url: String): HttpURLConnection {
        val ok = url == manifestUrl || (url.startsWith(apkBase) && url.removePrefix(apkBase).matches(Regex("""TuCorteDO-[0-9]+\.[0-9]+\.[0-9]+-[0-9]+\.apk""")))
        require(ok)
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so any 3xx response reaches the responseCode == 200
            // checks and fails there.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Cache-Control", "no-cache")
            // Asks for an uncompressed body so the bytes read can be compared with the declared
            // release size.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    /**
     * Reads the whole manifest body into memory. check throws as soon as the total would exceed
     * 16,384 bytes, so an oversized response is rejected before it is fully buffered.
     */
    private fun readEnvelope(stream: InputStream): String? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(2048)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) break
            check(out.size() + n <= 16384)
            out.write(buffer, 0, n)
        }
        return out.toString("US-ASCII")
    }

    /**
     * Runs on Dispatchers.IO. It returns the manifest's release only if the release is strictly
     * newer than the installed version code, and null otherwise. Any HTTP, format or signature
     * mismatch throws instead, and checkNow reports that as status 7.
     */
    private fun readRelease(): Release? {
        val c = connection(manifestUrl)
        try {
            check(c.responseCode == 200) { "manifest HTTP ${c.responseCode}" }
            val lines = c.inputStream.use { readEnvelope(it) }!!.trimEnd(*charArrayOf()).split(*charArrayOf())
            // The envelope must have exactly two parts, a Base64 payload followed by a Base64
            // signature over that payload.
            require(lines.size == 2)
            val payload = Base64.decode(lines[0], Base64.NO_WRAP)
            val signature = Base64.decode(lines[1], Base64.NO_WRAP)
            // The verification key comes from the installed app's own signing certificate.
            // single() throws when the app has zero or several signers.
            val trusted = signers(installed()).single()
            val key = CertificateFactory.getInstance("").generateCertificate(ByteArrayInputStream(trusted)).publicKey
            val verifier = java.security.Signature.getInstance("")
            verifier.initVerify(key)
            verifier.update(payload)
            require(verifier.verify(signature)) { "manifest signature invalid" }
            val fields = String(payload, Charsets.UTF_8).split(*charArrayOf())
            // Exactly seven fields with an empty last one, which means the payload has to end with
            // a separator.
            require(fields.size == 7 && fields[6].isEmpty())
            // The first field is a format tag and the second must equal this app's package name,
            // so a manifest signed for another package is rejected.
            require(fields[0] == "TCD-WEB-UPDATE-1" && fields[1] == activity.packageName)
            val release = Release(fields[2].toLong(), fields[3], fields[4], fields[5].toLong())
            // Range checks on the parsed numbers. toLong already throws on non-numeric text, and a
            // declared size of 0 or above maxApk is refused.
            require(release.code in 1..2100000000L)
            require(release.name.matches(Regex("")))
            require(release.hash.matches(Regex("")))
            require(release.bytes in 1..maxApk)
            return release.takeIf { it.code > code(installed()) }
        } finally {
            // Runs on both the success and the throwing paths so the connection is released.
            c.disconnect()
        }
    }

    private fun updateDigest(stream: InputStream, digest: MessageDigest) {
        val buffer = ByteArray(65536)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }

    /**
     * Returns false rather than throwing for a missing file or any mismatch. The order runs
     * cheapest check first: exact length, then SHA-256 of the contents, then the archive's package
     * info. The APK must match the manifest's package, code and name, be newer than the installed
     * build and carry the same single signer.
     */
    private fun validApk(file: File, release: Release): Boolean {
        if (!file.isFile || file.length() != release.bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { updateDigest(it, digest) }
        if (hex(digest.digest()) != release.hash) return false
        val current = installed()
        val candidate = pm.getPackageArchiveInfo(file.absolutePath, signingFlags()) ?: return false
        val currentSigner = signers(current).singleOrNull() ?: return false
        val candidateSigner = signers(candidate).singleOrNull() ?: return false
        // MessageDigest.isEqual compares the signer certificate bytes in time that does not depend
        // on where they differ.
        return candidate.packageName == activity.packageName && code(candidate) == release.code && candidate.versionName == release.name && code(candidate) > code(current) && MessageDigest.isEqual(currentSigner, candidateSigner)
    }

    /**
     * Streams the response into the file, checking for cancellation and a 10-minute total limit on
     * each pass. The byte count may never exceed the declared size. Progress is reported only when
     * the whole percent changes: with release.bytes = 1000, reading 505 bytes gives 505 × 100 /
     * 1000 = 50.
     */
    private suspend fun copyApk(input: InputStream, output: OutputStream, release: Release, started: Long, report: suspend (Int) -> Unit): Long {
        val buffer = ByteArray(65536)
        var downloaded = 0L
        var latest = -1
        while (true) {
            currentCoroutineContext().ensureActive()
            check(SystemClock.elapsedRealtime() - started < 10 * 60 * 1000L)
            val n = input.read(buffer)
            if (n < 0) break
            downloaded += n
            check(downloaded <= release.bytes)
            output.write(buffer, 0, n)
            val percent = (downloaded * 100L / release.bytes).toInt()
            if (percent != latest) {
                latest = percent
                report(percent)
            }
        }
        return downloaded
    }

    /**
     * Reuses an already verified candidate.apk without network access. Otherwise it downloads into
     * candidate-part.apk and renames it to candidate.apk only after the length and validApk both
     * pass, so the final name holds only a file that passed verification.
     */
    private suspend fun download(release: Release, report: suspend (Int) -> Unit): File {
        check(dir.isDirectory || dir.mkdirs())
        val final = File(dir, "candidate.apk")
        if (validApk(final, release)) {
            report(100)
            return final
        }
        final.delete()
        val temp = File(dir, "candidate-part.apk")
        temp.delete()
        // The request URL is built from the manifest's name and code. connection throws if the
        // result does not match the allowed APK file name pattern.
        val c = connection(apkBase + "" + "${release.name}-${release.code}.apk")
        try {
            check(c.responseCode == 200) { "APK HTTP ${c.responseCode}" }
            val started = SystemClock.elapsedRealtime()
            val downloaded = c.inputStream.use { input -> temp.outputStream().use { output -> copyApk(input, output, release, started, report) } }
            check(downloaded == release.bytes && validApk(temp, release))
            check(temp.renameTo(final))
            return final
        } finally {
            c.disconnect()
            // Removes the part file when a download fails. After a successful rename it no longer
            // exists, so this has no effect.
            temp.delete()
        }
    }

    /**
     * True only when there is an active network and the system does not report it as metered.
     * wifiOnly and the mobile-data prompt depend on this result.
     */
    private fun unmetered(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetwork != null && !cm.isActiveNetworkMetered
    }

    /**
     * The branches are checked in a fixed order. A return from the permission screen re-offers the
     * pending install, and a return from the installer defers that release. Only when neither flag
     * is set does an automatic check run. The polling loop is then restarted each time, and the
     * cancel keeps a single loop alive.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (waitingForPermission) {
            waitingForPermission = false
            ready?.let { (release, file) ->
                if (canInstall()) promptInstall(release, file) else {
                    status = 6
                    toast(copy(6))
                }
            }
        } else if (installing) {
            installing = false
            ready?.first?.let(::defer)
        } else if (automatic) {
            checkNow(false, onResume = true)
        }
        polling?.cancel()
        polling = activity.lifecycleScope.launch {
            while (isActive) {
                delay(WebUpdatePolicy.CHECK_INTERVAL)
                // Each loop pass re-checks automatic and active, because the user can switch
                // automatic off while the loop is running.
                if (automatic && active) checkNow(false)
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        polling?.cancel()
        polling = null
    }

    /**
     * Suppresses prompts for this version code for DEFER_INTERVAL. It uses elapsed realtime, which
     * wall-clock changes do not affect.
     */
    private fun defer(release: Release) {
        deferredCode = release.code
        deferredUntil = SystemClock.elapsedRealtime() + WebUpdatePolicy.DEFER_INTERVAL
    }

    private fun isDeferred(release: Release): Boolean = WebUpdatePolicy.deferred(release.code, deferredCode, deferredUntil, SystemClock.elapsedRealtime())

    /**
     * Ignores the request when a check, download, dialog, permission round trip or install is
     * already in progress, or when WebUpdatePolicy.shouldCheck declines it. A manual check clears
     * any deferral so the user sees the prompt again. The outcome goes into status and, for manual
     * checks, a toast.
     */
    private fun checkNow(manual: Boolean, onResume: Boolean = false) {
        if (!active || busy || work?.isActive == true || dialog?.isShowing == true || waitingForPermission || installing) return
        val now = SystemClock.elapsedRealtime()
        if (!WebUpdatePolicy.shouldCheck(manual, automatic, onResume, lastAttempt, now)) return
        lastAttempt = now
        if (manual) {
            deferredCode = null
            deferredUntil = 0L
        }
        busy = true
        status = 9
        progress = null
        work = activity.lifecycleScope.launch {
            try {
                val release = withContext(Dispatchers.IO) { readRelease() }
                if (release == null) {
                    ready = null
                    status = 10
                    withContext(Dispatchers.IO) {}
                    if (manual && active) toast(copy(10))
                } else {
                    status = 11
                    if (manual || !isDeferred(release)) {
                        var handled = false
                        // A cached file is reused only when the new manifest equals the cached
                        // Release in all four fields, and it is re-validated on the IO dispatcher
                        // first.
                        val cached = ready?.takeIf { it.first == release }
                        if (cached != null && withContext(Dispatchers.IO) { validApk(cached.second, release) }) {
                            if (active) promptInstall(release, cached.second)
                            handled = true
                        }
                        if (!handled) {
                            // The order of tests decides the path. An unmetered network downloads
                            // at once. On a metered network with wifiOnly set, the check records
                            // status 12 and stops. With wifiOnly off it asks before using mobile
                            // data, and choosing Later defers the release.
                            if (unmetered()) prepare(release)
                            else if (wifiOnly) {
                                status = 12
                                if (manual && active) toast(copy(12))
                            } else if (active) show(copy(0), "${copy(1)} ${release.name} (${release.code})", copy(2), { defer(release) }) { startDownload(release) }
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that, for example, activity destruction ends the
                // coroutine instead of being shown as a failed update.
                throw error
            } catch (error: Exception) {
                status = 7
                Log.w("TCDWebUpdate", "Check/download failed: ${error.javaClass.simpleName}")
                if (manual && active) toast(copy(7))
            } finally {
                // Runs on success, failure and cancellation, which re-enables the button and the
                // Wi-Fi switch.
                busy = false
                progress = null
            }
        }
    }

    /**
     * Called from a coroutine on the main thread. download runs on IO, and each progress value is
     * posted back to Dispatchers.Main because it is Compose state. download throws on any failure,
     * so ready and status 14 are set only for a verified file.
     */
    private suspend fun prepare(release: Release) {
        status = 13
        progress = 0
        val file = withContext(Dispatchers.IO) { download(release) { value -> withContext(Dispatchers.Main) { progress = value } } }
        ready = release to file
        status = 14
        if (active) promptInstall(release, file)
    }

    /**
     * Started from the mobile-data dialog, outside checkNow's coroutine, so it sets busy itself
     * and applies the same error handling.
     */
    private fun startDownload(release: Release) {
        if (busy || work?.isActive == true || !active) return
        busy = true
        work = activity.lifecycleScope.launch {
            try {
                prepare(release)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status = 7
                Log.w("TCDWebUpdate", "Download failed: ${error.javaClass.simpleName}")
                if (active) toast(copy(7))
            } finally {
                busy = false
                progress = null
            }
        }
    }

    /**
     * Reads only Compose state, so status, progress and switch changes recompose it. installed()
     * is queried for the shown version.
     */
    @Composable
    private fun UpdateSettings(language: String) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(copy(15, language), style = MaterialTheme.typography.titleMedium)
                Text("${copy(16, language)}: ${installed().versionName ?: ""} (${code(installed())})", style = MaterialTheme.typography.bodySmall)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(copy(17, language), Modifier.weight(1f))
                    Switch(checked = automatic, onCheckedChange = {
                        automatic = it
                        prefs.edit().putBoolean("automatic_v2", it).apply()
                        if (it) checkNow(false, onResume = true)
                    })
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(copy(18, language), Modifier.weight(1f))
                    Switch(checked = wifiOnly, onCheckedChange = {
                        wifiOnly = it
                        prefs.edit().putBoolean("wifi_only_v2", it).apply()
                    }, enabled = !busy)
                }
                progress?.let {
                    LinearProgressIndicator(progress = { it / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("${copy(13, language)} $it%", style = MaterialTheme.typography.bodySmall)
                } ?: Text(copy(status, language), color = if (status == 7) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { checkNow(true) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    Text(copy(19, language))
                }
            }
        }
    }

    /**
     * Before API 26 there is no per-app install permission to check. From API 26 the app must be
     * allowed to request package installs.
     */
    private fun canInstall(): Boolean = Build.VERSION.SDK_INT < 26 || pm.canRequestPackageInstalls()

    /**
     * Records the file as ready and shows the install dialog, where Later or cancelling defers the
     * release. Without install permission it opens the system settings page for this package and
     * relies on onResume to prompt again.
     */
    private fun promptInstall(release: Release, file: File) {
        if (!active) return
        ready = release to file
        show(copy(0), "${copy(3)} ${release.name} (${release.code})", copy(4), { defer(release) }) {
            if (!canInstall()) {
                waitingForPermission = true
                try {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                } catch (_: Exception) {
                    waitingForPermission = false
                    toast(copy(6))
                }
            } else {
                // Re-validation runs on IO inside a coroutine, because the file in the cache may
                // have changed since it was first verified.
                work = activity.lifecycleScope.launch {
                    // Vuelve a verificar la APK antes de abrir el instalador del sistema.
                    if (withContext(Dispatchers.IO) { validApk(file, release) }) {
                        // Set before startActivity so the next onResume can tell that the
                        // installer was shown. A failed launch resets it.
                        installing = true
                        try {
                            // Hands the installer a content URI through the FileProvider authority
                            // built from the package name, with a temporary read grant, instead of
                            // a file path.
                            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        } catch (_: Exception) {
                            installing = false
                            toast(copy(7))
                        }
                    } else {
                        // A file that fails re-verification is dropped, so the next check
                        // downloads a fresh copy.
                        ready = null
                        status = 7
                        toast(copy(7))
                    }
                }
            }
        }
    }

    /**
     * Shows at most one dialog at a time; a second request while one is showing is ignored. Both
     * the negative button and cancelling by back or outside touch call onDefer. The dismiss
     * listener clears the reference so later checks are not blocked.
     */
    private fun show(title: String, message: String, positive: String, onDefer: () -> Unit, onAction: () -> Unit) {
        if (!active) return
        if (dialog?.isShowing == true) return
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onAction() }
            .setNegativeButton(copy(5)) { _, _ -> onDefer() }
            .setOnCancelListener { onDefer() }
            .create()
        dialog?.setOnDismissListener { dialog = null }
        dialog?.show()
    }

    private fun toast(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    /**
     * The language comes from the explicit argument, then a non-blank saved ui_language, then the
     * system locale. It is lowercased and cut at '-' or '_', so "pt-BR" becomes "pt", and unknown
     * codes fall back to English.
     */
    private fun copy(index: Int, language: String? = null): String {
        val code = (language ?: activity.getSharedPreferences("tucortedo_mobile_ui", Context.MODE_PRIVATE).getString("ui_language", "")
            ?.takeIf { it.isNotBlank() }
            ?: java.util.Locale.getDefault().language)
            .lowercase().substringBefore('-').substringBefore('_')
        val base = when (code) {
            "es" -> listOf("Actualización disponible", "Descargar con datos móviles:", "Descargar", "Actualización oficial verificada:", "Instalar", "Más tarde", "Autoriza la instalación desde TuCorteDO para continuar.", "No se pudo preparar la actualización. Inténtalo más tarde.")
            "pt" -> listOf("Atualização disponível", "Baixar usando dados móveis:", "Baixar", "Atualização oficial verificada:", "Instalar", "Mais tarde", "Autorize a instalação pelo TuCorteDO.", "Não foi possível preparar a atualização. Tente novamente mais tarde.")
            "fr" -> listOf("Mise à jour disponible", "Télécharger via les données mobiles :", "Télécharger", "Mise à jour officielle vérifiée :", "Installer", "Plus tard", "Autorisez l’installation depuis TuCorteDO.", "Impossible de préparer la mise à jour. Réessayez plus tard.")
            "ht" -> listOf("Mizajou disponib", "Telechaje ak done mobil:", "Telechaje", "Mizajou ofisyèl verifye:", "Enstale", "Pita", "Otorize enstalasyon nan TuCorteDO.", "Pa kapab prepare mizajou a. Eseye ankò pita.")
            "ru" -> listOf("", "", "", "", "", "", "", "")
            "zh" -> listOf("", "", "", "", "", "", "", "")
            else -> listOf("Update available", "Download using mobile data:", "Download", "Verified official update:", "Install", "Later", "Allow installs from TuCorteDO to continue.", "Could not prepare update. Try again later.")
        }
        val settings = when (code) {
            "es" -> listOf("Sin comprobaciones recientes", "Buscando actualizaciones…", "Tienes la última versión", "Actualización disponible", "Esperando conexión Wi-Fi o no medida", "Descargando actualización…", "APK verificada, lista para instalar", "Actualizaciones", "Versión instalada", "Buscar automáticamente", "Descargar solo por Wi-Fi o conexión no medida", "Buscar actualizaciones")
            "pt" -> listOf("Nenhuma verificação recente", "Buscando atualizações…", "Você tem a versão mais recente", "Atualização disponível", "Aguardando Wi-Fi ou rede não medida", "Baixando atualização…", "APK verificado, pronto para instalar", "Atualizações", "Versão instalada", "Buscar automaticamente", "Baixar apenas por Wi-Fi ou rede não medida", "Buscar atualizações")
            "fr" -> listOf("Aucune vérification récente", "Recherche de mises à jour…", "Vous avez la dernière version", "Mise à jour disponible", "En attente du Wi-Fi ou réseau non limité", "Téléchargement…", "APK vérifiée, prête à installer", "Mises à jour", "Version installée", "Recherche automatique", "Télécharger uniquement sur Wi-Fi ou réseau non limité", "Rechercher des mises à jour")
            "ht" -> listOf("Pa gen verifikasyon resan", "Ap chèche mizajou…", "Ou gen dènye vèsyon an", "Mizajou disponib", "Ap tann Wi-Fi oswa rezo san limit", "Ap telechaje mizajou…", "APK verifye, pare pou enstale", "Mizajou", "Vèsyon ki enstale", "Chèche otomatikman", "Telechaje sèlman sou Wi-Fi oswa rezo san limit", "Chèche mizajou")
            "ru" -> listOf("Недавних проверок нет", "Проверка обновлений…", "У вас последняя версия", "Доступно обновление", "", "Загрузка обновления…", "APK проверен, готов к установке", "", "Установленная версия", "", "", "Проверить обновления")
            "zh" -> listOf("", "", "", "", "", "", "", "", "", "", "", "")
            else -> listOf("No recent check", "Checking for updates…", "You have the latest version", "Update available", "Waiting for Wi-Fi or unmetered connection", "Downloading update…", "Verified APK ready to install", "Updates", "Installed version", "Check automatically", "Download only on Wi-Fi or unmetered network", "Check for updates")
        }
        // Indices 0–7 pick from the dialog and toast list, 8–19 from the settings list. For
        // example, 13 is settings entry 5, "Downloading update…" in English. An index outside 0–19
        // throws.
        return (base + settings)[index]
    }

    /**
     * Dismisses the dialog, cancels both jobs and unregisters the observer so nothing outlives the
     * activity.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        dialog?.dismiss()
        polling?.cancel()
        work?.cancel()
        // Clears the shared reference only if it still points here, so a newer updater registered
        // for a recreated activity is kept.
        if (current.get() === this) current.clear()
        activity.lifecycle.removeObserver(this)
    }

    companion object {
        /**
         * A weak reference, so the static field does not keep a destroyed activity or its updater
         * in memory.
         */
        private var current = WeakReference<WebUpdater>(null)

        /**
         * Walks the ContextWrapper chain to the hosting FragmentActivity. It returns null when the
         * chain ends or loops on itself.
         */
        private fun Context.owner(): FragmentActivity? {
            var candidate = this
            while (candidate is ContextWrapper) {
                if (candidate is FragmentActivity) return candidate
                val next = candidate.baseContext ?: return null
                if (next === candidate) break
                candidate = next
            }
            return null
        }

        @Composable
        fun SettingsEntry(language: String) {
            val owner = LocalContext.current.owner()
            val updater = current.get()?.takeIf { it.activity === owner }
            updater?.UpdateSettings(language)
        }
    }
}
