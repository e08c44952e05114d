package com.ralmeza.studybuddy.account

/** Stages of the password sign-in form. */
enum class PasswordStage { Edit, Busy, Exists, Done }
