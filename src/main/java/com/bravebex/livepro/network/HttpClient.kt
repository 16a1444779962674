package com.bravebex.livepro.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The one OkHttp client of the app; each API derives its own timeouts from it with newBuilder(). */
val baseHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()
