package com.example.unitv.network

import retrofit2.Response
import retrofit2.http.GET

/** The server's list of base URLs. */
interface DnsApi {
    @GET("dns.json")
    suspend fun getVodsCache(): Response<List<String>>
}
