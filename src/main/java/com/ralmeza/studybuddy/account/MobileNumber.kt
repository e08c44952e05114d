package com.ralmeza.studybuddy.account

// Accepts the messy forms a parent actually types, canonicalises them to the
// E.164 form +91XXXXXXXXXX, and rejects anything that isn't an Indian mobile.
//
//   "+91 98765 43210" -> "+919876543210"
//   "09876543210"     -> "+919876543210"
//   "9876543210"      -> "+919876543210"
//   anything else     -> null (invalid)
object MobileNumber {

    /**
     * Normalize user input to "+91XXXXXXXXXX", or null if it is not a valid
     * Indian mobile. Empty/blank input is reported as invalid too — callers
     * use isBlank() to decide whether to even call this.
     */
    fun normalize(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        // Blank input counts as invalid here; save() handles blank as removal on its own.
        if (trimmed.isEmpty()) return null
        // Reject stray letters/symbols before touching the digits.
        if (!trimmed.matches(Regex("^\\+?[\\d\\s()-]+$"))) return null

        // Spaces, dashes and parentheses drop out here; the plus is still visible in trimmed.
        val digits = trimmed.filter { it.isDigit() }
        val national = when {
            // "+91..." -> drop the "91" country prefix.
            trimmed.startsWith("+") -> {
                // A leading plus must be followed by 91, so "+1 555..." is rejected; length is
                // left to the final check.
                if (!digits.startsWith("91")) return null
                digits.drop(2)
            }
            // "91XXXXXXXXXX" typed without the plus.
            digits.length == 12 && digits.startsWith("91") -> digits.drop(2)
            // "0XXXXXXXXXX" (some people type a leading 0).
            digits.length == 11 && digits.startsWith("0") -> digits.drop(1)
            else -> digits
        }
        // Indian mobiles: exactly 10 digits, start 6-9.
        if (!Regex("^[6-9]\\d{9}$").matches(national)) return null
        return "+91$national"
    }

    fun isValid(raw: String?): Boolean = normalize(raw) != null

    /** Pretty-print a stored "+91XXXXXXXXXX" for display. */
    fun pretty(mobile: String?): String {
        // Anything not exactly 13 characters is shown unchanged, and null becomes an empty string.
        if (mobile == null || mobile.length != 13) return mobile ?: ""
        // +91 98765 43210
        return "${mobile.substring(0, 3)} ${mobile.substring(3, 8)} ${mobile.substring(8)}"
    }
}
