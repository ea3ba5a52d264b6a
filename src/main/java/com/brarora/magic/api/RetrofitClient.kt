/*
 * Creates one shared ApiService on first use of instance, with Gson converting JSON bodies.
 */
package com.brarora.magic.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // Runs and tests point the app at another server (the stub backend) through this property.
    private val BASE_URL = System.getProperty("magic.api.url", "http://203.0.113.10:8001/")

    /**
     * BASE_URL is fixed when this object loads, so set the property before first touching
     * RetrofitClient.
     */
    val instance: ApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ApiService::class.java)
    }
}
