/*
 * Captures the generic type List<Profile> so Gson can deserialize it at runtime.
 */
package com.bravebex.livepro.data

import com.google.gson.reflect.TypeToken

class AddOrUpdateProfileProfilesType : TypeToken<List<Profile>>()
