package com.bravebex.livepro.ui.screens

import com.bravebex.livepro.data.Bouquet
import com.bravebex.livepro.network.Category

// The Live TV tab's own categories, listed ahead of the portal's. Their ids can't clash with a
// portal's numeric ids, and each bouquet shows as a category whose id carries the bouquet's.
val FAVORITES_CAT = Category("__fav_live__", "Favorites")
val RECENT_CAT = Category("__recent_live__", "Recently watched")

private const val BOUQUET_PREFIX = "__bq__"

fun bouquetCatId(bouquetId: String): String = BOUQUET_PREFIX + bouquetId

fun isBouquetCat(catId: String): Boolean = catId.startsWith(BOUQUET_PREFIX)

fun bouquetIdFromCat(catId: String): String = catId.removePrefix(BOUQUET_PREFIX)

fun bouquetCategory(bouquet: Bouquet): Category = Category(bouquetCatId(bouquet.id), bouquet.name)
