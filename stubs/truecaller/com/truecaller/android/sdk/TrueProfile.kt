// Stand-in for the Truecaller SDK (a sign-in service that can't be had here): the profile the
// login screen sends to the server, and the one call it makes to get it.
package com.truecaller.android.sdk

class TrueProfile(
    val phoneNumber: String?,
    val countryCode: String?,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null
)

/** Hands out the phone's Truecaller profile: there is none unless a test sets one. */
object TruecallerSDK {
    var profile: TrueProfile? = null

    fun getUserProfile(callback: (TrueProfile?) -> Unit) = callback(profile)
}
