/*
 * The two sign-in states that AuthStateUseCase reports from the session cookie.
 */
package auth

enum class AuthState {
    LoggedIn, LoggedOut
}
