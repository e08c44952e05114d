/*
 * Lists the four stages an email sign-in screen can be in.
 */
package com.ralmeza.studybuddy.account

enum class EmailSignInStage { EnterEmail, EnterCode, Verifying, Done }
