package com.example.unitv.utils

import android.content.SharedPreferences
import android.util.Log

import com.example.unitv.network.RetrofitClient

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import stringkit.protect.runtime.core.cipher.support.StringDecryptor

object DnsChecker {
    private var DNS_SERVER = StringDecryptor.decrypt("ScKit-d5f097d78a05a80bc8d6eb2705862a249eebcd84aa8f51d0aef9c1464d0873a6", "ScKit-0cfcde7370f7eccd")

    /**
     * Runs on the IO dispatcher, so onComplete is invoked on an IO thread, not on the caller's
     * thread.
     */
    suspend fun checkAndUpdateDns(
        sharedPreferences: SharedPreferences,
        onComplete: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        val SAVED_BASE_URL_KEY = StringDecryptor.decrypt("ScKit-97c85ca5b18ddf315b9d734af57223a9", "ScKit-dc207a0489c81739")
        val DEFAULT_BASE_URL = StringDecryptor.decrypt("ScKit-be0e575cb2f5b76919454e7b79322171ad23d01b3673bcff0070846094bf6119", "ScKit-dc207a0489c81739")
        val TAG = StringDecryptor.decrypt("ScKit-0e7c62584de2324bccdfa1760f4f8b14", "ScKit-dc207a0489c81739")

        try {
            // Retrieve saved base URL
            val savedBaseUrl = sharedPreferences.getString(SAVED_BASE_URL_KEY, null)

            // If no saved URL, use default and return
            if (savedBaseUrl.isNullOrEmpty()) {
                Log.d(TAG, StringDecryptor.decrypt("ScKit-a59320ee00fb0c496c4431f9837f752a041791b114ae20a0df96ca6d1d11c4ea4e8b151c17b3e92118ab4601fc77d052", "ScKit-dc207a0489c81739"))
                // This path makes no network call and never calls configureRetrofit.
                onComplete(DEFAULT_BASE_URL)
                return@withContext
            }

            // Fetch DNS list
            val dnsApi = RetrofitClient.getDnsApi(DEFAULT_BASE_URL)
            // The list always comes from DEFAULT_BASE_URL, never from the saved host, so the
            // default host must stay reachable.
            val dnsResponse = dnsApi.getVodsCache()

            var selectedBaseUrl = savedBaseUrl

            if (dnsResponse.isSuccessful) {
                val dnsList = dnsResponse.body()

                if (!dnsList.isNullOrEmpty()) {
                    // Check if saved base URL is in the list
                    val existingUrl = dnsList.find { url ->
                        url == savedBaseUrl
                    }

                    // The match is exact string equality, so a trailing slash or case difference
                    // counts as absent and forces a switch.
                    if (existingUrl == null) {
                        // Current base URL is not in the list, switch to first URL
                        val newBaseUrl = dnsList.first()
                        // apply() updates the in-memory preferences at once, so a later exception
                        // falls back to this new URL.
                        sharedPreferences.edit().putString(SAVED_BASE_URL_KEY, newBaseUrl).apply()
                        selectedBaseUrl = newBaseUrl
                        Log.d(TAG, StringDecryptor.decrypt("ScKit-28d5d2e1134b974b99e5988fdfce894a9f85aee2f565acd8132351bc47b886e61ac9c3ef3461e3333c275b9d8b76c329", "ScKit-da81a0fa787e290c") + newBaseUrl)
                    } else {
                        Log.d(TAG, StringDecryptor.decrypt("ScKit-7482ddccb5466ec8650780b0e123a4ce7a1b56871fe24f45e6212feea3d993a866b676f546c899d7e6cd8033ab98ef48", "ScKit-da81a0fa787e290c") + savedBaseUrl)
                    }
                } else {
                    // DNS list is empty, keep current URL
                    Log.d(TAG, StringDecryptor.decrypt("ScKit-00eb24880b23514f1069e68b907c261bcb6ae7b4b544c7c9a39e42ef454d84a44d739e8610484526afe8b91c58f96eb4", "ScKit-da81a0fa787e290c") + savedBaseUrl)
                }
            } else {
                // A non-2xx response keeps the saved URL; only thrown exceptions reach the
                // fallback below.
                Log.d(TAG, StringDecryptor.decrypt("ScKit-00eb24880b23514f1069e68b907c261bcb6ae7b4b544c7c9a39e42ef454d84a44d739e8610484526afe8b91c58f96eb4", "ScKit-da81a0fa787e290c") + savedBaseUrl)
            }

            // Configure Retrofit with the selected base URL
            RetrofitClient.configureRetrofit(selectedBaseUrl)
            onComplete(selectedBaseUrl)
        } catch (e: Exception) {
            // A cancelled caller is no failure: the cancellation goes on, and onComplete is not called
            if (e is CancellationException) throw e
            // On failure, fall back to the saved URL or the default
            Log.e(TAG, StringDecryptor.decrypt("ScKit-5ea03010384050014bb5546555884158e4096f6b81d0c69fa7cb9da37f241158", "ScKit-da81a0fa787e290c") + e.message)
            // This fallback skips configureRetrofit. An exception from onComplete above also lands
            // here, invoking it a second time.
            onComplete(sharedPreferences.getString(SAVED_BASE_URL_KEY, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL)
        }
    }
}
