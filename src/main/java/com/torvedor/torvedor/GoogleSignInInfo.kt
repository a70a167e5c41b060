/*
 * Holds a server auth code that may be null.
 */
package com.torvedor.torvedor

class GoogleSignInInfo(val serverAuthCode: String?)
