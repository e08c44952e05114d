/*
 * Enum of two steps, Email and Code; each ordinal follows declaration order.
 */
package com.ralmeza.studybuddy.account

enum class ForgotStep { Email, Code }
