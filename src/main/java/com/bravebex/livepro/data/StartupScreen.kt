package com.bravebex.livepro.data

/** First screen shown on startup. */
enum class StartupScreen { DASHBOARD, LIVE, LAST_CHANNEL }
