// Part of the stand-in for the app's server (see Backend.kt).
package backend

import java.util.concurrent.atomic.AtomicInteger

/** Org settings, force-update data, users, OTP sessions, tokens and guests. */
class LoginRoutes(backend: Backend) {

    class User(val id: Int, var name: String?, var email: String?, var mobile: String?, var type: Int, var signedUp: Int)

    private val ids = AtomicInteger(100)
    val users = mutableListOf(
        User(1, "Tara Tutor", "tara@example.com", "9876543210", 1, 1),
        User(2, "Sam Student", "sam@example.com", "9876500002", 2, 1),
        User(3, "Pat Parent", "pat@example.com", "9876500003", 3, 1),
        User(4, null, "new@example.com", "9876500004", 2, 0)
    )
    val tokens = mutableMapOf<String, User>()
    private val otpSessions = mutableMapOf<Long, Pair<String, String>>()
    val log = mutableListOf<String>()
    val orgSettings = mutableMapOf<String, Any?>(
        "isEmailRequired" to 0, "isParentLoginAvailable" to 1, "isRetryViaCallEnabled" to 1,
        "isMobileVerificationRequired" to 1, "saveUserInfoType" to 1, "isSecondaryVisible" to 0,
        "countryCode" to "+91", "countryISO" to "IN", "dateTimeStamp" to 1_700_000_000_000, "timeFormat" to "hh:mm a"
    )
    val orgs = mutableMapOf(1 to "thor")
    var minVersion = "1.0"

    fun userFor(token: String?) = tokens[token]

    private fun find(mobile: String?, email: String?) = users.firstOrNull {
        (mobile != null && it.mobile != null && mobile.endsWith(it.mobile!!)) || (email != null && it.email == email)
    }

    private fun userJson(u: User) = mapOf("id" to u.id, "name" to u.name, "email" to u.email, "mobile" to u.mobile,
        "type" to u.type, "exists" to 1, "signedUp" to u.signedUp, "isDemo" to 0)

    /** A signed-up user's login data: a new token, the user, and the id of their tutor, student or parent record. */
    fun loginData(u: User): Map<String, Any?> {
        val token = "token-" + ids.incrementAndGet()
        tokens[token] = u
        val typeKey = when (u.type) { 1 -> "tutorId"; 2 -> "studentId"; 3 -> "parentId"; else -> "guestToken" }
        return mapOf("token" to token, "user" to userJson(u), typeKey to if (u.type == 4) token else 1000 + u.id)
    }

    private fun answer(u: User?) = when {
        u == null -> fail(404, "User not found")
        u.signedUp == 1 -> ok(loginData(u))
        else -> ok(mapOf("user" to userJson(u)))
    }

    private fun signUp(r: Request, contact: Map<String, String?>): Reply {
        val name = r.str("name")
        val u = find(contact["mobile"], contact["email"])
            ?: User(ids.incrementAndGet(), name, contact["email"], contact["mobile"], r.int("type") ?: 2, 1).also { users += it }
        u.name = name ?: u.name
        u.email = contact["email"] ?: u.email
        u.mobile = contact["mobile"] ?: u.mobile
        u.signedUp = 1
        r.str("guestToken")?.let { tokens.remove(it) }
        return ok(loginData(u))
    }

    private fun contactOf(r: Request) = r.body.getAsJsonObject("contact")?.let { c ->
        mapOf("mobile" to c.get("mobile")?.takeIf { !it.isJsonNull }?.asString,
              "email" to c.get("email")?.takeIf { !it.isJsonNull }?.asString)
    } ?: emptyMap()

    private fun checkOtp(r: Request): Boolean = otpSessions[r.str("sessionId")?.toLong()]?.second == r.str("otp")

    private fun profileMobile(r: Request) = r.body.getAsJsonObject("trueCallerProfile")?.get("phoneNumber")?.asString

    init {
        backend.route("GET", "v2/orgs/settings") { r ->
            if (orgs[r.int("orgId")] == null) fail(404, "Unknown org") else ok(orgSettings)
        }
        backend.route("GET", "v2/orgs/forceUpdate") { r ->
            val version = r.str("version") ?: "0"
            if (r.str("orgCode") !in orgs.values) fail(404, "Unknown org")
            else ok(mapOf("forceUpdate" to if (compareVersions(version, minVersion) < 0) 1 else 0,
                          "message" to "Version $minVersion or later is needed"))
        }
        backend.route("POST", "v2/otp/generate") { r -> generate(r) }
        backend.route("POST", "v2/otp/call") { r ->
            if (r.body.get("retryVoice") == null) fail(400, "retryVoice is required") else generate(r)
        }
        backend.route("POST", "v2/otp/verify") { r ->
            val user = find(r.str("mobile"), r.str("email"))
            if (checkOtp(r) && user?.signedUp == 1) r.str("guestToken")?.let { tokens.remove(it) }
            if (!checkOtp(r)) fail(400, "Invalid OTP") else answer(user)
        }
        backend.route("POST", "v2/users/register") { r ->
            if (!checkOtp(r)) fail(400, "Invalid OTP") else signUp(r, contactOf(r))
        }
        backend.route("POST", "v2/users/truecaller/login") { r -> answer(find(profileMobile(r), null)) }
        backend.route("POST", "v2/users/truecaller/signup") { r -> signUp(r, contactOf(r)) }
        backend.route("POST", "v2/orgs/login") { r ->
            if (orgs[r.int("orgId")] == null) fail(404, "Unknown org")
            else ok(loginData(User(ids.incrementAndGet(), "Guest", null, null, 4, 1)))
        }
    }

    /** Opens an OTP session for a valid mobile number or email; the OTP goes to the log. */
    private fun generate(r: Request): Reply {
        val contact = r.str("mobile") ?: r.str("email") ?: return fail(400, "Mobile number or email is required")
        val valid = if (r.str("mobile") != null) contact.matches(Regex("\\d{10}")) else contact.matches(Regex("[^@\\s]+@[^@\\s]+\\.\\w+"))
        if (!valid) return fail(400, "Invalid mobile number or email")
        val sessionId = ids.incrementAndGet().toLong()
        val otp = (1000 + (Math.random() * 9000).toInt()).toString()
        otpSessions[sessionId] = contact to otp
        val line = "OTP for $contact: $otp (session $sessionId)"
        log += line
        println("[backend] $line")
        return ok(mapOf("sessionId" to sessionId))
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
