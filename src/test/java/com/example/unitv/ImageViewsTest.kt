/*
 * Checks how BackgroundView, LogoView and QRCodeView download an image from a URL held as a
 * protected string, which each test maps to a MockWebServer path. The first two views keep a copy
 * in cacheDir and are built four times in a row: first with a full image, then with a 304, then
 * with a body cut off midway, and finally with the server stopped. Each time a picture must show,
 * and the cached bytes must still match the first image. For QRCodeView, only the requested path
 * is checked.
 */
package com.example.unitv

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import com.example.unitv.activities.BackgroundView
import com.example.unitv.activities.LogoView
import com.example.unitv.activities.QRCodeView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stringkit.protect.runtime.core.cipher.support.StringDecryptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ImageViewsTest {
    private val server = MockWebServer()
    private lateinit var activity: Activity
    /**
     * A 4x4 bitmap compressed to PNG once per test instance; it is both the body served and the
     * content expected in the cache files.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun setUp() {
        server.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        StringDecryptor.testValues.clear()
        server.shutdown()
    }

    /** Points the view's protected URL at the test server. */
    private fun serveAt(protectedUrl: String) {
        // As a result, every view built afterwards requests /image.png on the test server.
        StringDecryptor.testValues[protectedUrl] = server.url("/image.png").toString()
    }

    private fun image() = MockResponse().setBody(Buffer().write(png))

    /** An image whose download breaks off halfway (chunked, so that the client sees the break). */
    private fun brokenImage() =
        MockResponse().setChunkedBody(Buffer().write(png), 16).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)

    /**
     * Builds the view and lets its download thread end before the view is attached, as when a layout
     * is inflated before its window shows: a View.post racing the attach could be lost. Then runs the
     * main looper until the view shows something, for at most 10 s.
     */
    private fun <V : View> assertShown(make: () -> V, what: (V) -> Any?) {
        // Threads that exist before the view is built; threads that appear afterwards are treated
        // as its download work.
        val before = Thread.getAllStackTraces().keys
        val view = make()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        // Before this attach, every new thread named with the default "Thread-" prefix has been
        // joined for up to 10 s, so the download has already finished.
        activity.setContentView(view)
        val end = System.currentTimeMillis() + 10_000
        // Each round advances the main looper by 50 ms, running any work posted to it, then sleeps
        // 20 ms for other threads; the loop stops once what returns non-null or 10 s have passed.
        while (what(view) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        // Fails when the view has shown nothing within the time limit.
        assertNotNull(what(view))
    }

    @Test
    fun backgroundViewSavesTheImageThenRevalidatesItsCachedCopy() {
        serveAt("ScKit-771707c08e18c8bfff01942bca8a2c9547b34a8f807e3a3d37080528fb459efa85d1d4f539d682cb5d4bacb85b8436ea")
        val cached = File(activity.cacheDir, "ScKit-6e61e2a1373aab7339195b154f6ad416")
        server.enqueue(image())
        assertShown({ BackgroundView(activity) }) { it.background }
        // With no cached copy yet, the first request carries no If-Modified-Since.
        assertNull(server.takeRequest().getHeader("If-Modified-Since"))
        // The full body was saved to the cache file byte for byte.
        assertArrayEquals(png, cached.readBytes())

        server.enqueue(MockResponse().setResponseCode(304))
        assertShown({ BackgroundView(activity) }) { it.background }
        // getDate yields null when the header is absent or unparsable, and the !! turns either
        // case into a failure.
        val sent = server.takeRequest().headers.getDate("If-Modified-Since")!!
        // Compared in whole seconds because HTTP dates carry no milliseconds; for example, a file
        // time of 12345678 ms and a header time of 12345000 ms both give 12345.
        assertEquals(cached.lastModified() / 1000, sent.time / 1000)

        server.enqueue(brokenImage())
        assertShown({ BackgroundView(activity) }) { it.background }
        // The cut-off body did not replace the cached file, which still holds the first PNG.
        assertArrayEquals(png, cached.readBytes())

        server.shutdown()
        // With the server stopped, a background still appears.
        assertShown({ BackgroundView(activity) }) { it.background }
    }

    @Test
    fun logoViewKeepsItsValidatorsAndFallsBackOnItsCachedCopy() {
        serveAt("ScKit-290f0b14f221cb65f412621c2f7693ce389337214c3b42750b86e23521b024945542e892888c4321e95e8be1efd879d1")
        // The header names and the separator as the stand-in hands them on.
        val etag = "ScKit-a9e82afef66b8801b64c36211aa2540d"
        val lastModified = "ScKit-82cb4914a9d3b692a662459d3ae71fd2"
        // The validators are sent under the header names that the view obtains through decrypt;
        // these strings have no testValues entry, so they pass through as written.
        server.enqueue(image().addHeader(etag, "v1").addHeader(lastModified, "Mon, 01 Jun 2026 10:00:00 GMT"))
        assertShown({ LogoView(activity) }) { it.drawable }
        assertArrayEquals(png, File(activity.cacheDir, "ScKit-dd336a567a51ce26f7bf05dc6b12be71").readBytes())
        // The validator file holds the ETag value, the separator string and then the Last-Modified
        // value, joined with nothing in between.
        assertEquals(
            "v1" + "ScKit-6f1d673f4dff5de9b13645f007248d15" + "Mon, 01 Jun 2026 10:00:00 GMT",
            File(activity.cacheDir, "ScKit-2cc97dc2494af5eb10af8197b68cb2c8").readText()
        )
        // Consumes the first request so that the next takeRequest returns the revalidation
        // request.
        server.takeRequest()

        server.enqueue(MockResponse().setResponseCode(304))
        assertShown({ LogoView(activity) }) { it.drawable }
        val request = server.takeRequest()
        // The stored ETag and Last-Modified values are sent back under the two header names given
        // by these protected strings.
        assertEquals("v1", request.getHeader("ScKit-882b4547ed5d16ae64282d8bf7bbd666"))
        assertEquals("Mon, 01 Jun 2026 10:00:00 GMT", request.getHeader("ScKit-1552fdcfcf436e5cf9e1fe9eb654f557bba3f69a756b807d3b3b87dd7bcffcb1"))

        // The broken response offers a new ETag, yet the cached image must remain the first one.
        server.enqueue(brokenImage().addHeader(etag, "v2"))
        assertShown({ LogoView(activity) }) { it.drawable }
        assertArrayEquals(png, File(activity.cacheDir, "ScKit-dd336a567a51ce26f7bf05dc6b12be71").readBytes())

        server.shutdown()
        // With the server stopped, the logo still shows a drawable.
        assertShown({ LogoView(activity) }) { it.drawable }
    }

    @Test
    fun qrCodeViewLoadsItsImageThroughGlide() {
        serveAt("ScKit-e38f2a26ebb9da4d459d1b5bee91a2b2ec8d71e9d69d6398df57b9ff3344c7183d0e9bb6d8898c17ed881b1a4faec646")
        server.enqueue(image())
        assertShown({ QRCodeView(activity) }) { it.drawable }
        // Only the request path is checked for QRCodeView; no cache file is inspected.
        assertEquals("/image.png", server.takeRequest().path)
    }
}
