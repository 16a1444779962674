/*
 * Captures Map<String, List<String>> as a runtime type for Gson to deserialize into.
 */
package com.bravebex.livepro.data

import com.google.gson.reflect.TypeToken

class SaveChannelOrderType : TypeToken<Map<String, List<String>>>()
