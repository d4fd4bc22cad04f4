/*
 * Holds the values typed into the signup form and turns them into a RegisterRequest for the chosen
 * account type. The Compose Saver keeps most of these values when the screen is recreated. The
 * request builder relies on the same trim-to-null helper for every optional field.
 */
package website.orderapp.core.ui

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import website.orderapp.core.AccountType
import website.orderapp.core.RegisterRequest

/**
 * Account-signup form state: the fields shared by every account type plus the
 * per-account sections.
 */
internal data class RegisterForm(
    val fullName: String = "",
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    val addressLine1: String = "",
    val addressLine2: String = "",
    val city: String = "",
    val postalCode: String = "",
    val vehicle: String = "",
    val affiliateCode: String = "",
    val pitch: String = "",
) {
    /**
     * Builds the signup payload. Only the fields the chosen [type] uses carry a
     * value, and blank ones are sent as null; name, email and password are
     * always sent.
     */
    fun toRequest(type: AccountType): RegisterRequest {
        // CUSTOMER and DRIVER share the address block, so a DRIVER request carries phone, both
        // address lines, city, postcode and vehicle. AFFILIATE gets only phone, city and pitch.
        // RESTAURANT gets only affiliateCode beyond name, email and password.
        val hasAddress = type == AccountType.CUSTOMER || type == AccountType.DRIVER
        // Name and email are trimmed, but the password is passed exactly as typed.
        return RegisterRequest(
            name = fullName.trim(),
            email = email.trim(),
            password = password,
            accountType = type,
            phone = if (hasAddress || type == AccountType.AFFILIATE) phone.toRequestOrNull() else null,
            addressLine1 = if (hasAddress) addressLine1.toRequestOrNull() else null,
            addressLine2 = if (hasAddress) addressLine2.toRequestOrNull() else null,
            city = if (hasAddress || type == AccountType.AFFILIATE) city.toRequestOrNull() else null,
            postcode = if (hasAddress) postalCode.toRequestOrNull() else null,
            vehicle = if (type == AccountType.DRIVER) vehicle.toRequestOrNull() else null,
            affiliateCode = if (type == AccountType.RESTAURANT) affiliateCode.toRequestOrNull() else null,
            pitch = if (type == AccountType.AFFILIATE) pitch.toRequestOrNull() else null,
        )
    }

    /**
     * Trimming first means "  Leeds " becomes "Leeds", while "   " or "" becomes null.
     */
    private fun String.toRequestOrNull(): String? = trim().ifEmpty { null }

    /**
     * The saved list is positional. Restore reads indices 0 to 8 in the order save writes them, so
     * a field added to one list must be added at the same index in the other. Pitch has no index,
     * so restore leaves it at its default.
     */
    companion object {
        /**
         * Keeps the typed values across recreation. The password and the pitch
         * are not saved and come back empty.
         */
        val Saver: Saver<RegisterForm, Any> = listSaver(
            save = { form ->
                listOf(
                    form.fullName, form.email, form.phone, form.addressLine1,
                    form.addressLine2, form.city, form.postalCode,
                    form.vehicle, form.affiliateCode,
                )
            },
            restore = { parts ->
                RegisterForm(
                    fullName = parts[0] as String,
                    email = parts[1] as String,
                    password = "",
                    phone = parts[2] as String,
                    addressLine1 = parts[3] as String,
                    addressLine2 = parts[4] as String,
                    city = parts[5] as String,
                    postalCode = parts[6] as String,
                    vehicle = parts[7] as String,
                    affiliateCode = parts[8] as String,
                )
            },
        )
    }
}
