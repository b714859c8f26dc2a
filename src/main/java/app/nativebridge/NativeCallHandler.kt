/*
 * Answers Flutter method-channel calls on the native side, with the constructor's mode choosing
 * which set of method names is recognised; names outside that set get notImplemented. Mode 0 opens
 * settings screens, reports Bluetooth state, manages Wi-Fi suggestions, connection requests and
 * the process network binding, reads the SSID and runs an HTTP probe; any other mode lists media
 * and copies or remuxes files into the cache. Most branches catch their own exceptions and report
 * failure as false, a "FAIL:" string or a channel error. State shared across calls lives outside
 * this class: the activity's wifiNetworkCallback, set by wifiRequestConnect and cleared by
 * wifiUnsuggest, and the process-wide network binding, set by wifiBindCardHotspot and cleared by
 * wifiUnsuggest.
 */
package app.nativebridge

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.util.Log
import com.vibrynote.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.nio.ByteBuffer

/**
 * 通用 MethodChannel 通道处理器:Flutter → Native
 *
 * 通过 mode 区分 WiFi/系统相关与媒体库相关两组通道。
 *
 * @param activity       MainActivity 引用(WifiManager / 设置页 / Intent 都从这里取)。
 * @param mode           0 = WiFi/系统通道(openAppSettings/isBluetoothOn/WiFi 相关方法/javaHttpProbe)
 *                       其他 = 媒体库通道(listAudio/listVideo/copyToCache/extractAudio)
 */
internal class NativeCallHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodChannel.MethodCallHandler {

    /**
     * Read on every access, so media calls use the application context rather than the activity
     * itself.
     */
    private val ctx: Context get() = activity.applicationContext

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The mode is fixed at construction, so one handler instance only ever answers one of the
        // two method sets.
        when (mode) {
            0 -> {
                when (call.method) {
                    "openAppSettings" -> {
                        try {
                            // The argument selects the settings screen; unknown values open the
                            // app's details page.
                            val screen = call.arguments as? String ?: "app_details"
                            // A non-String argument, including null, falls to the else branch
                            // through the "app_details" default, as does any unknown string.
                            val intent = when (screen) {
                                "wifi" -> {
                                    Intent(android.provider.Settings.Panel.ACTION_WIFI)
                                }
                                "wifi_settings" -> Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                                "bluetooth" -> Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                                else -> {
                                    Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.packageName, null)
                                    )
                                }
                            }
                            // The intent is started with a new-task flag so the settings screen
                            // opens in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[openAppSettings] $e")
                            // Failure is reported as false rather than a channel error, so Dart
                            // only has to check the boolean.
                            result.success(false)
                        }
                    }
                    "isBluetoothOn" -> {
                        // Unlike the other Wi-Fi and settings branches, this one has no try, so an
                        // exception here reaches the channel instead of becoming false.
                        val mgr = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        val adapter = mgr.adapter
                        // A device without a Bluetooth adapter yields a null adapter and therefore
                        // false, the same as an adapter that is switched off.
                        result.success(adapter != null && adapter.isEnabled)
                    }
                    "wifiSuggest" -> {
                        // WifiNetworkSuggestion:向系统提交一条 WiFi 连接建议
                        try {
                            // Missing arguments become empty strings, so the builder receives an
                            // empty SSID or passphrase instead of null.
                            val ssid = call.argument<String>("ssid") ?: ""
                            val password = call.argument<String>("password") ?: ""
                            val suggestion = WifiNetworkSuggestion.Builder()
                                .setSsid(ssid)
                                .setWpa2Passphrase(password)
                                .build()
                            val wifiMgr = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val status = wifiMgr.addNetworkSuggestions(listOf(suggestion))
                            Log.i("VibryNote_Native", "[WiFi] suggest result=$status ssid=$ssid")
                            // Only the suggestions-success status maps to true; any other status
                            // code is logged and returned as false.
                            result.success(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[WiFi] suggest err: $e")
                            result.success(false)
                        }
                    }
                    "wifiUnsuggest" -> {
                        // 解除进程的网络绑定 + 移除建议
                        try {
                            val wifiMgr = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                            // An empty list asks the system to remove every suggestion this app
                            // has added, not just the one from the last wifiSuggest.
                            val status = wifiMgr.removeNetworkSuggestions(emptyList())
                            val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            // The unbind step has its own try so that a failure there is only
                            // logged and the reply still reflects the removal status.
                            try {
                                // Passing null clears any binding made by wifiBindCardHotspot, so
                                // later sockets follow the default network again.
                                cm.bindProcessToNetwork(null)
                                // The stored callback is unregistered and then cleared, which
                                // keeps a later wifiRequestConnect from unregistering it a second
                                // time.
                                val cb = activity.wifiNetworkCallback
                                if (cb != null) {
                                    @Suppress("DEPRECATION")
                                    cm.unregisterNetworkCallback(cb)
                                    activity.wifiNetworkCallback = null
                                }
                            } catch (e: Exception) {
                                Log.w("VibryNote_Native", "[WiFi] unbind err: $e")
                            }
                            Log.i("VibryNote_Native", "[WiFi] unsuggest result=$status unbind=true")
                            result.success(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[WiFi] unsuggest err: $e")
                            result.success(false)
                        }
                    }
                    "wifiRequestConnect" -> {
                        // 通过 WifiNetworkSpecifier 请求连接指定 SSID（密码至少 8 位时才设置）
                        try {
                            val ssid = call.argument<String>("ssid") ?: ""
                            val password = call.argument<String>("password") ?: ""
                            val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val specifierBuilder = WifiNetworkSpecifier.Builder()
                                .setSsid(ssid)
                            // A WPA2 passphrase must be at least 8 characters; a shorter password,
                            // including the empty default, leaves the specifier without one, so it
                            // describes an open network.
                            if (password.length >= 8) {
                                specifierBuilder.setWpa2Passphrase(password)
                            }
                            // Removing the internet capability lets the request match a Wi-Fi
                            // network that has no internet access.
                            val request = android.net.NetworkRequest.Builder()
                                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .setNetworkSpecifier(specifierBuilder.build())
                                .build()
                            // 先清掉旧回调
                            val oldCb = activity.wifiNetworkCallback
                            // Only one callback is kept on the activity; the previous one is
                            // unregistered before being replaced, and a failure there is ignored.
                            if (oldCb != null) {
                                try { @Suppress("DEPRECATION") cm.unregisterNetworkCallback(oldCb) } catch (_: Exception) {}
                            }
                            // The new callback is stored before requestNetwork so that
                            // wifiUnsuggest or a later request can find and unregister it.
                            val cb = WifiNetworkCallback(cm)
                            activity.wifiNetworkCallback = cb
                            @Suppress("DEPRECATION")
                            cm.requestNetwork(request, cb)
                            Log.i("VibryNote_Native", "[WiFi] specifier requested ssid=$ssid")
                            // True only means the request was submitted; whether the connection
                            // succeeds is left to the callback.
                            result.success(true)  // 请求已发出
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[WiFi] specifier err: $e")
                            result.success(false)
                        }
                    }
                    "wifiSsid" -> {
                        // 通过 WifiManager 读 SSID,去掉两端的引号
                        val wifiMgr = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        val info = wifiMgr.connectionInfo
                        // A missing connection info yields an empty string, which passes through
                        // the quote checks unchanged.
                        var ssid = info?.ssid ?: ""
                        // The platform wraps the SSID in double quotes, so "\"Home\"" becomes
                        // "Home"; each end is checked separately, so a single quote on one side is
                        // also removed.
                        if (ssid.startsWith("\"")) ssid = ssid.substring(1)
                        if (ssid.endsWith("\"")) ssid = ssid.dropLast(1)
                        result.success(ssid)
                    }
                    "wifiBindCardHotspot" -> {
                        // 绑定到卡热点（192.168.200.x 网络）
                        try {
                            val cm = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            var bound = false
                            @Suppress("DEPRECATION")
                            for (net in cm.allNetworks) {
                                val caps = cm.getNetworkCapabilities(net) ?: continue
                                if (!caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) continue
                                val lp = cm.getLinkProperties(net) ?: continue
                                // The first Wi-Fi network with any address on the fixed
                                // card-hotspot prefix is chosen; later matches are ignored because
                                // of the break.
                                if (lp.linkAddresses.any { it.address?.hostAddress?.startsWith("192.168.200.") == true }) {
                                    // Binding is process-wide: every later socket from this app
                                    // uses this network until wifiUnsuggest unbinds it.
                                    cm.bindProcessToNetwork(net)
                                    bound = true
                                    Log.i("VibryNote_Native", "[WiFi] bound to card hotspot: ${lp.linkAddresses}")
                                    break
                                }
                            }
                            if (!bound) Log.w("VibryNote_Native", "[WiFi] no card hotspot network found")
                            // False means either no matching network or an exception, and Dart
                            // cannot tell the two apart.
                            result.success(bound)
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[WiFi] bindCardHotspot err: $e")
                            result.success(false)
                        }
                    }
                    "javaHttpProbe" -> {
                        // Java HttpURLConnection 探针,返回状态码和响应体前 200 个字符
                        val target = (call.arguments as? String) ?: "https://service.example/api/health"
                        // Declared outside the try so finally can disconnect it whether the
                        // request succeeded or threw.
                        var conn: java.net.HttpURLConnection? = null
                        try {
                            conn = java.net.URL(target).openConnection() as java.net.HttpURLConnection
                            // Both the connect and read limits are 8000 ms, so a dead host fails
                            // within a bounded time.
                            conn.connectTimeout = 8000
                            conn.readTimeout = 8000
                            conn.setRequestProperty("Accept", "application/json")
                            val status = conn.responseCode
                            // For a 4xx or 5xx status the body comes from the error stream, which
                            // may be null; such replies keep their status code.
                            val stream = if (status >= 400) conn.errorStream else conn.inputStream
                            // Only the first 200 characters are kept, so a 500-character body
                            // returns its first 200 and a null stream returns an empty body.
                            val body = stream?.bufferedReader()?.use { it.readText() }?.take(200) ?: ""
                            Log.i("VibryNote_Native", "[JavaProbe] $target -> $status $body")
                            // The reply is the status and body joined by one space, for example
                            // "200 {...}".
                            result.success("$status $body")
                        } catch (e: Exception) {
                            Log.w("VibryNote_Native", "[JavaProbe] $target -> FAIL: $e")
                            // A thrown exception is returned as a success value starting with
                            // "FAIL:", so the Dart side must inspect the string rather than catch
                            // an error.
                            result.success("FAIL: $e")
                        } finally {
                            // Runs on both paths and is skipped when openConnection never
                            // returned.
                            conn?.disconnect()
                        }
                    }
                    else -> result.notImplemented()
                }
            }

            else -> when (call.method) {
                "listAudio" -> {
                    // guard turns any exception from the library into a channel error with code
                    // "list_audio".
                    result.guard("list_audio") { MediaLibrary.listAudio(ctx) }
                }
                "listVideo" -> result.guard("list_video") { MediaLibrary.listVideo(ctx) }
                "copyToCache" -> {
                    // A missing uri becomes an empty string, which is then parsed and handed to
                    // the content resolver like any other URI.
                    val uri = call.argument<String>("uri").orEmpty()
                    // The given file name is used as-is inside the cache folder, so an existing
                    // file with that name is overwritten.
                    val fileName = call.argument<String>("fileName") ?: "import.bin"
                    val path = runCatching {
                        val resolved = Uri.parse(uri)
                        // mkdirs is called on every request; its result is ignored, so a missing
                        // folder only surfaces when the file is opened.
                        val dir = File(ctx.cacheDir, "media_import").apply { mkdirs() }
                        val out = File(dir, fileName)
                        // Both streams are closed by use; a null input stream is turned into an
                        // exception so it joins the same failure path.
                        ctx.contentResolver.openInputStream(resolved)?.use { input ->
                            out.outputStream().use { output -> input.copyTo(output) }
                        } ?: throw IllegalStateException("openInputStream 返回 null")
                        out.absolutePath
                    }.onFailure { Log.w("VNoteAudioLib", "copyToCache failed: $it") }.getOrNull()
                    // Every failure, whatever its cause, reaches Dart as the single error code
                    // "copy".
                    if (path != null) result.success(path)
                    else result.error("copy", "复制失败", null)
                }
                "extractAudio" -> {
                    val uri = call.argument<String>("uri").orEmpty()
                    val fileName = call.argument<String>("fileName") ?: "extract.m4a"
                    // 成功与失败都在外面统一释放,所以引用放在 runCatching 之外
                    var openedExtractor: MediaExtractor? = null
                    // Kept outside runCatching so the muxer can be stopped and released after the
                    // block, on success and on failure alike.
                    var openedMuxer: MediaMuxer? = null
                    val path = runCatching {
                        val resolved = Uri.parse(uri)
                        val dir = File(ctx.cacheDir, "media_import").apply { mkdirs() }
                        val out = File(dir, fileName)
                        val extractor = MediaExtractor()
                        // Recorded as soon as it exists so it is released even if setDataSource or
                        // a later step throws.
                        openedExtractor = extractor
                        ctx.contentResolver.openFileDescriptor(resolved, "r")?.use { pfd ->
                            extractor.setDataSource(pfd.fileDescriptor)
                        } ?: throw IllegalStateException("openFileDescriptor 返回 null")
                        var audioTrack = -1
                        var srcFormat: MediaFormat? = null
                        // Tracks are scanned in order and the first track whose MIME type starts
                        // with "audio/" decides the outcome.
                        for (i in 0 until extractor.trackCount) {
                            val f = extractor.getTrackFormat(i)
                            val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                            if (mime.startsWith("audio/")) {
                                // Samples are copied without decoding, so only an AAC track can go
                                // straight into the MPEG-4 container; any other audio type ends
                                // the block with null.
                                if (mime != MediaFormat.MIMETYPE_AUDIO_AAC) {
                                    Log.w("VNoteAudioLib", "视频音轨不是 AAC（$mime），无法直接封装")
                                    return@runCatching null
                                }
                                audioTrack = i
                                srcFormat = f
                                break
                            }
                        }
                        // Reached with audioTrack still -1 when no track has an audio MIME type.
                        if (audioTrack < 0 || srcFormat == null) {
                            Log.w("VNoteAudioLib", "视频里没有音频轨")
                            return@runCatching null
                        }
                        // Selecting only this track makes readSampleData return samples from the
                        // audio track alone.
                        extractor.selectTrack(audioTrack)
                        val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                        openedMuxer = muxer
                        // The source format is reused unchanged, and the muxer must be started
                        // after adding the track and before writing samples.
                        val trackIndex = muxer.addTrack(srcFormat)
                        muxer.start()
                        // A track format with no max input size takes the 256 KiB floor.
                        val maxSize = srcFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024)
                        // The buffer is never smaller than 256 KiB: a declared size of 100000
                        // gives 262144 bytes, while 1000000 gives 1000000.
                        val buf = ByteBuffer.allocate(Math.max(maxSize, 256 * 1024))
                        val info = MediaCodec.BufferInfo()
                        while (true) {
                            // The offset is reset each pass because every sample is read into the
                            // start of the same buffer.
                            info.offset = 0
                            info.size = extractor.readSampleData(buf, 0)
                            // readSampleData returns a negative size when no samples remain, which
                            // ends the copy.
                            if (info.size < 0) break
                            info.presentationTimeUs = extractor.sampleTime
                            info.flags = extractor.sampleFlags
                            // The sample's original timestamp and flags are written through, so
                            // timing matches the source.
                            muxer.writeSampleData(trackIndex, buf, info)
                            extractor.advance()
                        }
                        out.absolutePath
                    }.onFailure { Log.w("VNoteAudioLib", "extractAudio failed: $it") }.getOrNull()
                    // Stop runs before the path is sent to Dart, so the file is finished first;
                    // each release step is wrapped so one failure does not skip the others.
                    runCatching { openedMuxer?.stop() }
                    runCatching { openedMuxer?.release() }
                    runCatching { openedExtractor?.release() }
                    // A null path covers both thrown exceptions and the no-AAC or no-audio cases,
                    // and all of them reach Dart as the error code "extract".
                    if (path != null) result.success(path)
                    else result.error("extract", "该视频音轨无法提取", null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Runs the block once and passes either its value to success or the given code and the
     * exception's message to error; nothing escapes to the caller.
     */
    private inline fun <T> MethodChannel.Result.guard(code: String, block: () -> T) {
        // runCatching also catches exceptions raised by success itself, which would then be
        // followed by a call to error for the same result.
        runCatching(block)
            .onSuccess { success(it) }
            .onFailure { error(code, it.message, null) }
    }
}
