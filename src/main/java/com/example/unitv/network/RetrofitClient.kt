package com.example.unitv.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the app's Retrofit clients; configureRetrofit keeps the one for the chosen base URL. */
object RetrofitClient {
    var retrofit: Retrofit? = null
        private set

    private fun build(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getDnsApi(baseUrl: String): DnsApi = build(baseUrl).create(DnsApi::class.java)

    fun configureRetrofit(baseUrl: String) {
        retrofit = build(baseUrl)
    }
}
