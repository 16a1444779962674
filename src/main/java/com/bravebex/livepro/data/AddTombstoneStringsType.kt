/*
 * Captures the generic type List<String> so Gson can deserialize it at runtime.
 */
package com.bravebex.livepro.data

import com.google.gson.reflect.TypeToken

class AddTombstoneStringsType : TypeToken<List<String>>()
