/*
 * Supplies fixed plan content: three price tiers, a constant current status, and the terms-of-use
 * text. Only termsWithLicences uses outside input, reading a raw resource through the given
 * Context and appending it to the terms. Nothing here holds mutable state, so members can be read
 * in any order.
 */
package com.ralmeza.studybuddy.billing

import android.content.Context
import com.ralmeza.studybuddy.R

object Plans {

    /**
     * Prices are plain display strings rather than amounts, which lets a tier show non-numeric
     * text as the School tier does.
     */
    val TIERS = listOf(
        PlanTier(
            "Free", "₹0",
            listOf("One child", "Daily practice with Buddy", "Homework help")
        ),
        PlanTier(
            "Family", "₹299 / month",
            listOf("Up to four children", "Cloud backup & restore", "Progress reports")
        ),
        PlanTier(
            "School", "Contact us",
            listOf("Classrooms", "Bulk management", "Priority support")
        )
    )

    /** Minimal status. No payments wired yet — everyone stays on Free. */
    fun currentStatus(): PlanStatus =
        PlanStatus("Free", true, "You're on the Free plan. Paid plans are coming soon.")

    /**
     * trimIndent removes the blank first and last lines; lines already start at column zero, so
     * continuation lines keep their three-space indent.
     */
    val TERMS: String = """
Study Buddy — Terms of Use

1. Study Buddy is an educational companion for children aged 6 to 9, used under a parent's care.
2. A parent sets up the account, gives consent, and controls all settings via the parent area PIN.
3. Family data is stored on the device and, when cloud backup is enabled, on our secure server so it
   can be restored after reinstalling. You can delete all data at any time from the parent area.
4. There are no ads and no tracking for children.
5. AI providers may process voice transcripts and homework text to help your child learn.
6. Paid plans, when available, renew until cancelled; you can cancel any time before renewal.
7. The buddy's voice is computer-generated on the phone by Supertonic-3 (Supertone Inc.), licensed under
   the BigScience Open RAIL-M License. You agree not to use the app or its voice for any use restricted
   by that licence (paragraph 5 and Attachment A), including harming or exploiting minors, impersonating
   others, or presenting its speech as human. The licence text follows these terms, and is at
   https://huggingface.co/Supertone/supertonic-3/blob/main/LICENSE

Full terms and privacy policy: https://studyapp.example/terms
""".trimIndent()

    /** [TERMS] plus the built-in Open RAIL-M licence text; the licence part is dropped if it can't be read. */
    fun termsWithLicences(context: Context): String {
        // Any error opening or reading the resource yields an empty string, dropping the header
        // too; use closes the reader either way.
        val licence = runCatching {
            "\n\n— Buddy voice licence —\n\n" +
                context.resources.openRawResource(R.raw.supertonic_openrail_m)
                    .bufferedReader().use { it.readText() }
        }.getOrDefault("")
        // On success the result is the terms, a blank line, the header, a blank line, then the
        // licence text.
        return TERMS + licence
    }
}
