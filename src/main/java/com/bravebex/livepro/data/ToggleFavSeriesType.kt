/*
 * Captures List<FavoriteSeries> as a runtime type for Gson to deserialize into.
 */
package com.bravebex.livepro.data

import com.google.gson.reflect.TypeToken

class ToggleFavSeriesType : TypeToken<List<FavoriteSeries>>()
