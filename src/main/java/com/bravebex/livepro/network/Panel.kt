/*
 * Holds the fixed base address of the app panel service.
 */
package com.bravebex.livepro.network

object Panel {
    const val BASE_URL = "https://apppanel.example"
}
