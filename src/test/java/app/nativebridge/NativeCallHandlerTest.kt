/*
 * Drives both channel handlers of a Robolectric-built MainActivity the way the Dart side would,
 * calling onMethodCall directly and capturing the answer in a Reply. Robolectric shadows supply
 * the phone's state: Wi-Fi, connectivity and Bluetooth are set through shadowOf, a JDK HttpServer
 * answers the HTTP probe, ShadowMediaExtractor supplies tracks, and a ContentProvider registered
 * under the media authority supplies MediaStore rows. setUp builds a fresh activity for each test,
 * and each test then sets up only the state it needs.
 */
package app.nativebridge

import android.bluetooth.BluetoothManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import com.vibrynote.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

/** Records the one answer a call gets. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    override fun success(value: Any?) { this.value = value }
    /**
     * Only code and message are kept, joined as "code: message", which is the form the tests
     * compare; details are dropped.
     */
    override fun error(code: String, message: String?, details: Any?) { error = "$code: $message" }
    override fun notImplemented() { notImplemented = true }
}

/** The phone's MediaStore: two audio rows and one video row. */
open class MediaProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The cursor's columns are the projection the caller asked for, so the rows must follow
     * MediaLibrary's order of id, name, duration, size; a uri whose path contains audio gets two
     * rows, any other uri the one video row.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply {
            if ("audio" in uri.path!!) {
                addRow(arrayOf(1L, "a.mp3", 1000L, 10L)); addRow(arrayOf(2L, "b.mp3", 2000L, 20L))
            } else addRow(arrayOf(7L, "v.mp4", 3000L, 30L))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Throws SecurityException on every query, so a test can check how a failed listing is answered.
 */
class DeniedMediaProvider : MediaProvider() {
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        throw SecurityException("no media permission")
}

@RunWith(RobolectricTestRunner::class)
class NativeCallHandlerTest {
    private lateinit var activity: MainActivity
    private lateinit var cm: ConnectivityManager
    private lateinit var wifi: WifiManager

    @Before
    fun setUp() {
        // setup() runs onCreate, which fills channels; without it the lookup in call would find
        // nothing and its !! would throw.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        cm = activity.getSystemService(ConnectivityManager::class.java)!!
        wifi = activity.getSystemService(WifiManager::class.java)!!
    }

    /**
     * The tests read the Reply as soon as onMethodCall returns, so they rely on the answer
     * arriving before then.
     */
    private fun call(channel: String, method: String, args: Any? = null) =
        Reply().also { activity.channels["nativebridge/$channel"]!!.onMethodCall(MethodCall(method, args), it) }

    private fun system(method: String, args: Any? = null) = call("system", method, args)
    private fun media(method: String, args: Any? = null) = call("media", method, args)

    @Test
    fun openAppSettingsStartsTheRequestedScreen() {
        // With "wifi" the Wi-Fi panel opens in a new task; with no argument the app's details
        // screen opens, its data being package: plus the package name.
        assertEquals(true, system("openAppSettings", "wifi").value)
        val wifi = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_WIFI, wifi.action)
        assertTrue(wifi.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(true, system("openAppSettings").value)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.vibrynote.app", details.dataString)
    }

    @Test
    fun isBluetoothOnFollowsTheAdapter() {
        // Robolectric's adapter starts disabled, so the first answer is false until the shadow
        // enables it.
        assertEquals(false, system("isBluetoothOn").value)
        shadowOf(activity.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        assertEquals(true, system("isBluetoothOn").value)
    }

    @Test
    fun wifiSuggestAddsTheSuggestionAndRejectsABadPassphrase() {
        // An ASCII passphrase is accepted and recorded as exactly one suggestion; the one with
        // non-ASCII letters is answered false rather than as an error.
        assertEquals(true, system("wifiSuggest", mapOf("ssid" to "Home", "password" to "secret123")).value)
        assertEquals("Home", wifi.networkSuggestions.single().ssid)
        assertEquals(false, system("wifiSuggest", mapOf("ssid" to "Cafe", "password" to "pässwörd")).value)
    }

    @Test
    fun wifiRequestConnectBindsWhenTheNetworkComesUp() {
        // The request registers exactly one callback and keeps it on the activity. onAvailable is
        // then called by hand, because the shadow never brings the network up. The second request,
        // even with an empty password, must unregister the first callback.
        assertEquals(true, system("wifiRequestConnect", mapOf("ssid" to "Card", "password" to "12345678")).value)
        val first = activity.wifiNetworkCallback!!
        assertEquals(setOf(first), shadowOf(cm).networkCallbacks)
        val net = ShadowNetwork.newInstance(42)
        first.onAvailable(net)
        assertEquals(net, cm.boundNetworkForProcess)
        system("wifiRequestConnect", mapOf("ssid" to "Card", "password" to ""))
        assertFalse(first in shadowOf(cm).networkCallbacks)
    }

    @Test
    fun wifiUnsuggestUnbindsAndUnregisters() {
        // The test registers a callback and binds the process itself, so wifiUnsuggest is checked
        // on state that no earlier call made: afterwards nothing is registered, the field is null
        // and no network is bound.
        val cb = object : ConnectivityManager.NetworkCallback() {}
        cm.registerDefaultNetworkCallback(cb)
        activity.wifiNetworkCallback = cb
        cm.bindProcessToNetwork(ShadowNetwork.newInstance(42))
        assertEquals(true, system("wifiUnsuggest").value)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(activity.wifiNetworkCallback)
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun wifiSsidDropsTheQuotes() {
        val info = ShadowWifiInfo.newInstance()
        // WifiInfo.getSSID reports a UTF-8 name inside double quotes, so the plain Home expected
        // here shows that the handler removes them.
        shadowOf(info).setSSID("Home")
        shadowOf(wifi).setConnectionInfo(info)
        assertEquals("Home", system("wifiSsid").value)
    }

    @Test
    fun wifiBindCardHotspotBindsTheNetworkInItsRange() {
        // With no Wi-Fi network known to the connectivity shadow, the answer is false.
        assertEquals(false, system("wifiBindCardHotspot").value)
        val net = ShadowNetwork.newInstance(200)
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.200.7/24")) })
        assertEquals(true, system("wifiBindCardHotspot").value)
        assertEquals(net, cm.boundNetworkForProcess)
    }

    @Test
    fun javaHttpProbeAnswersStatusAndBody() {
        // Port 0 lets the system choose a free port, which is read back from server.address to
        // build the urls.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fun serve(path: String, status: Int, body: String) = server.createContext(path) { ex ->
            ex.sendResponseHeaders(status, body.length.toLong()); ex.responseBody.use { it.write(body.toByteArray()) }
        }
        serve("/ok", 200, "x".repeat(300)); serve("/gone", 404, "missing")
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The answer is the status, a space and at most the first 200 characters of the body:
            // the 300-character body gives "200 " plus 200 x's. A 404 is still a success value,
            // "404 missing", not an error.
            assertEquals("200 " + "x".repeat(200), system("javaHttpProbe", "$base/ok").value)
            assertEquals("404 missing", system("javaHttpProbe", "$base/gone").value)
        } finally {
            server.stop(0)
        }
        // A free port is taken and closed again when use ends, so nothing listens there; the
        // failed connection comes back as a success value starting with "FAIL: ".
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertTrue((system("javaHttpProbe", "http://127.0.0.1:$closed/").value as String).startsWith("FAIL: "))
    }

    @Test
    fun copyToCacheCopiesIntoMediaImport() {
        // The copy lands in cacheDir/media_import under the given fileName, and its path is the
        // answer.
        val src = File(activity.filesDir, "in.bin").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val path = media("copyToCache", mapOf("uri" to Uri.fromFile(src).toString(), "fileName" to "x.bin")).value as String
        assertEquals(File(activity.cacheDir, "media_import/x.bin").absolutePath, path)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(path).readBytes())
        // An empty uri is answered with an error whose code is copy.
        assertEquals("copy: 复制失败", media("copyToCache", mapOf("uri" to "")).error)
    }

    /**
     * The file holds a single byte only so that its uri can be opened; the tracks come from
     * ShadowMediaExtractor under the data source to which the transform maps every file
     * descriptor. The video track comes first, so the result shows that the handler finds the
     * audio track even when it is not track 0.
     */
    private fun extract(audio: MediaFormat): Reply {
        val src = File(activity.filesDir, "in.mp4").apply { writeBytes(byteArrayOf(0)) }
        val source = DataSource.toDataSource("in.mp4")
        DataSource.setFileDescriptorTransform { _, _ -> "in.mp4" }
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 64), byteArrayOf(9, 9))
        ShadowMediaExtractor.addTrack(source, audio, byteArrayOf(4, 5, 6, 7))
        return media("extractAudio", mapOf("uri" to Uri.fromFile(src).toString(), "fileName" to "a.m4a"))
    }

    @Test
    fun extractAudioCopiesTheAacTrack() {
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        // With KEY_MAX_INPUT_SIZE set, the four sample bytes 4, 5, 6, 7 end up as the file's whole
        // content.
        aac.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
        assertArrayEquals(byteArrayOf(4, 5, 6, 7), File(extract(aac).value as String).readBytes())
    }

    @Test
    fun extractAudioTakesTheFloorWithoutAMaxInputSize() {
        // Same track without KEY_MAX_INPUT_SIZE: the handler still has to size its buffer itself,
        // and the bytes still come through whole.
        val aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        assertArrayEquals(byteArrayOf(4, 5, 6, 7), File(extract(aac).value as String).readBytes())
    }

    @Test
    fun extractAudioRefusesATrackThatIsNotAac() {
        // An MPEG audio track is answered with an error whose code is extract, so only AAC gets
        // through.
        val mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)
        assertEquals("extract: 该视频音轨无法提取", extract(mp3).error)
    }

    @Test
    fun listAudioAndListVideoAnswerMediaStoreRows() {
        // Registered under the authority media, which MediaStore's external uris use, so these
        // queries reach this provider; uris are the base plus the row id, so id 1 gives
        // .../audio/media/1, and duration and size come back as Long.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        assertEquals(listOf(
            mapOf("uri" to "content://media/external/audio/media/1", "name" to "a.mp3", "duration" to 1000L, "size" to 10L),
            mapOf("uri" to "content://media/external/audio/media/2", "name" to "b.mp3", "duration" to 2000L, "size" to 20L),
        ), media("listAudio").value)
        assertEquals(listOf(
            mapOf("uri" to "content://media/external/video/media/7", "name" to "v.mp4", "duration" to 3000L, "size" to 30L),
        ), media("listVideo").value)
    }

    @Test
    fun listAudioAnswersAnErrorWithoutPermission() {
        // The SecurityException's message follows "list_audio: ", so the exception reaches the
        // caller as an error reply with that code.
        Robolectric.setupContentProvider(DeniedMediaProvider::class.java, "media")
        assertEquals("list_audio: no media permission", media("listAudio").error)
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        // Each method is answered only on its own channel.
        assertTrue(system("listAudio").notImplemented)
        assertTrue(media("wifiSsid").notImplemented)
    }
}
