/*
 * Usage severity tiers, ordered from none through info and warn to blocked.
 */
package com.ralmeza.studybuddy.ui.usage

enum class UsageLevel {
    NONE,
    INFO,
    WARN,
    BLOCKED,
}
