/*
 * Models the outcome of an authentication attempt as a sealed type, so a `when` over it can cover
 * one success case with its data and three failure cases.
 */
package com.bravebex.livepro.network

/**
 * Результат аутентификации.
 */
sealed class AuthResult {
    data class Success(val host: String, val label: String, val serviceKey: String) : AuthResult()
    data object InvalidCredentials : AuthResult()
    data object HostBlocked : AuthResult()
    data object NetworkError : AuthResult()
}
