/*
 * Captures List<FavoriteMovie> as a runtime type for Gson to deserialize into.
 */
package com.bravebex.livepro.data

import com.google.gson.reflect.TypeToken

class ToggleFavMovieType : TypeToken<List<FavoriteMovie>>()
