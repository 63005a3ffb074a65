/*
 * Declares operations for organization details, token saving, item lookup and update, and a
 * Boolean check per key.
 */
package app.login.organization

import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import core.model.Item

interface OrganizationService {

    fun getOrganizationDetails(): OrganizationDetails?

    fun saveToken(token: String?)

    /**
     * Entries of the returned array may be null, so callers must check each one.
     */
    fun findItems(vararg fields: String): Array<Item?>

    fun updateItems(categoryId: Int, vararg items: Item?)

    fun isAllowed(key: String?): Boolean

}
