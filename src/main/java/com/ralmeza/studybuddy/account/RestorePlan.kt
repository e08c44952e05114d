package com.ralmeza.studybuddy.account

/** Decisione da un "restore from another device". */
sealed interface RestorePlan {
    /** Applica il remoto. [backupLocalFirst] = backup locale prima. */
    data class ApplyRemote(val backupLocalFirst: Boolean) : RestorePlan
    /** Adotta il locale come baseline + spingi, senza overwrite. */
    data object AdoptLocalAndPush : RestorePlan
    /** Conserva il locale + spingi. */
    data object KeepAndPush : RestorePlan
}
