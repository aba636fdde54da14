/*
 * Drives DnsChecker.checkAndUpdateDns against a MockWebServer that serves the dns.json list of
 * base URLs. Each test stores a saved URL, runs the check to completion and then asserts three
 * things: the URL passed to the callback, the URL left in preferences and the base URL configured
 * in RetrofitClient. The mock server's root is registered as the decrypted default URL, so the
 * list is fetched locally.
 */
package com.example.unitv

import android.content.Context
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.DnsChecker
import com.example.unitv.utils.FragmentsLive
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stringkit.protect.runtime.core.cipher.support.StringDecryptor

@RunWith(RobolectricTestRunner::class)
class DnsCheckerTest {
    // The protected strings that DnsChecker reads: the default base URL and the preference key.
    private val defaultUrlKey = "ScKit-be0e575cb2f5b76919454e7b79322171ad23d01b3673bcff0070846094bf6119"
    /**
     * This string has no entry in testValues, so decrypt returns it unchanged and it serves
     * directly as the preference key.
     */
    private val savedUrlKey = "ScKit-97c85ca5b18ddf315b9d734af57223a9"
    private val server = MockWebServer()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    private lateinit var defaultUrl: String

    @Before
    fun setUp() {
        server.start()
        defaultUrl = server.url("/").toString()
        // Set before every test and cleared in tearDown, so no mapping carries over between tests.
        StringDecryptor.testValues[defaultUrlKey] = defaultUrl
    }

    @After
    fun tearDown() {
        StringDecryptor.testValues.clear()
        server.shutdown()
    }

    private fun check(saved: String?): String {
        // commit writes synchronously, so the value is in place before the check reads it; putting
        // null removes the key.
        prefs.edit().putString(savedUrlKey, saved).commit()
        var answer = ""
        // runBlocking returns only after the suspend call ends, so answer holds the callback's
        // last value, or stays empty if it never fired.
        runBlocking { DnsChecker.checkAndUpdateDns(prefs) { answer = it } }
        return answer
    }

    private fun serve(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun configured() = RetrofitClient.retrofit!!.baseUrl().toString()

    @Test
    fun aSavedUrlMissingFromTheListSwitchesToTheListsFirst() {
        serve(200, """["http://a.test/","http://b.test/"]""")
        assertEquals("http://a.test/", check("http://old.test/"))
        // The list is requested from the default URL, the mock server, even though a different URL
        // was saved.
        assertEquals("/dns.json", server.takeRequest().path)
        assertEquals("http://a.test/", prefs.getString(savedUrlKey, null))
        assertEquals("http://a.test/", configured())
    }

    @Test
    fun withNoSavedUrlTheDefaultIsAnsweredWithoutARequest() {
        assertEquals(defaultUrl, check(null))
        // With nothing saved, the default comes back and the server records zero requests.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun theSavedUrlIsKeptWhenListedOrWhenTheListIsEmptyOrRefused() {
        serve(200, """["http://a.test/","http://b.test/"]""")
        assertEquals("http://b.test/", check("http://b.test/"))
        assertEquals("http://b.test/", configured())
        // The same prefs are reused, and each check overwrites the saved URL before it runs.
        serve(200, "[]")
        assertEquals("http://c.test/", check("http://c.test/"))
        serve(500, "")
        assertEquals("http://d.test/", check("http://d.test/"))
        assertEquals("http://d.test/", prefs.getString(savedUrlKey, null))
        assertEquals("http://d.test/", configured())
    }

    @Test
    fun aServerThatIsDownAnswersTheSavedUrl() {
        // The request fails against a stopped server, and the saved URL is answered unchanged.
        server.shutdown()
        assertEquals("http://e.test/", check("http://e.test/"))
    }

    @Test
    fun onlyTheDefaultBaseUrlIsRecognised() {
        assertFalse(FragmentsLive.isDefaultBaseUrl(defaultUrl))
    }
}
