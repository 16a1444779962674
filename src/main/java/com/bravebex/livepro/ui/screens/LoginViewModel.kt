/*
 * Checks login input, runs authentication in the view model's coroutine scope and publishes the
 * outcome through a read-only state flow. Observers see Idle first, then Loading while the call
 * runs, then Success with a built profile or Error with a string resource; blank input skips
 * Loading and goes straight to Error.
 */
package com.bravebex.livepro.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravebex.livepro.R
import com.bravebex.livepro.data.Profile
import com.bravebex.livepro.network.AuthResult
import com.bravebex.livepro.network.NamedHost
import com.bravebex.livepro.network.xtreamAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    sealed class State {
        data object Idle : State()
        data object Loading : State()
        data class Success(val profile: Profile) : State()
        /**
         * Carries a string resource id rather than text, so the UI resolves the message.
         */
        data class Error(val messageRes: Int) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state = _state.asStateFlow()

    /**
     * @param host si viene, se autentica contra ese servidor concreto;
     * si no viene, se autentica sin host.
     */
    fun login(username: String, password: String, name: String = "", host: NamedHost? = null) {
        // Blank fields fail at once, without launching a coroutine.
        if (username.isBlank() || password.isBlank()) {
            _state.value = State.Error(R.string.login_error_empty)
            return
        }
        viewModelScope.launch {
            _state.value = State.Loading
            // A null host selects the overload without a host. On success, the profile takes its
            // host from the result, and a name that is blank after trimming is stored as null.
            when (val result = if (host == null) xtreamAuth(username, password) else xtreamAuth(username, password, host)) {
                is AuthResult.Success -> _state.value = State.Success(
                    Profile(username, result.host, password, result.serviceKey, result.label,
                        name.trim().ifBlank { null })
                )
                AuthResult.InvalidCredentials -> _state.value = State.Error(R.string.login_error_invalid)
                AuthResult.HostBlocked -> _state.value = State.Error(R.string.login_error_blocked)
                AuthResult.NetworkError -> _state.value = State.Error(R.string.login_error_network)
            }
        }
    }
}
