package com.bravebex.livepro

import android.content.Context

import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.data.saveAccountInfo
import com.bravebex.livepro.network.AuthResult
import com.bravebex.livepro.network.NamedHost
import com.bravebex.livepro.network.fetchAccountInfo
import com.bravebex.livepro.network.xtreamAuth
import com.bravebex.livepro.ui.screens.ConnectResult

/**
 * Connette un profilo già salvato: verifica le credenziali e, al successo, aggiorna lo snapshot
 * account (best-effort). Restituisce [ConnectResult] per la UI.
 */
internal suspend fun connectProfile(context: Context, p: Profile): ConnectResult {
    // A blocked profile fails before any network call, with the invalid-login message rather than
    // the blocked-host one.
    if (p.blocked) return ConnectResult.Failed(context.getString(R.string.login_error_invalid))
    val host = NamedHost(p.serviceLabel, p.host, p.serviceKey, p.serviceLabel)
    // Each AuthResult failure maps to its own localized message for the UI.
    return when (val auth = xtreamAuth(p.username, p.password, host)) {
        is AuthResult.Success -> {
            // Snapshot account: best-effort, non blocca la connessione.
            fetchAccountInfo(p.host, p.username, p.password)?.let { context.saveAccountInfo(p.username, it) }
            // Ok is returned even when the account snapshot could not be fetched or saved.
            ConnectResult.Ok(p)
        }
        AuthResult.InvalidCredentials -> ConnectResult.Failed(context.getString(R.string.connect_error_invalid))
        AuthResult.HostBlocked -> ConnectResult.Failed(context.getString(R.string.login_error_blocked))
        AuthResult.NetworkError -> ConnectResult.Failed(context.getString(R.string.login_error_network))
    }
}
