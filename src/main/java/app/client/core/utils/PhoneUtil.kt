package app.client.core.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import javax.inject.Inject

class PhoneUtil @Inject constructor() {

    /**
     * Splits a number into its country calling code and its national number, the country's ISO code
     * telling how to read a number without a leading '+'. An unreadable number is kept whole.
     */
    fun parsePhoneNumber(number: String?, countryCode: String?): Pair<String?, String?> = try {
        val parsed = PhoneNumberUtil.getInstance().parse(number, countryCode)
        Pair(parsed.countryCode.toString(), parsed.nationalNumber.toString())
    } catch (e: NumberParseException) {
        Pair(null, number)
    }
}
