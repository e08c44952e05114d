package com.ralmeza.studybuddy.account

/** Arms the purge backstop for pending child deletions. */
interface DeletionScheduler {

    /** Schedules the backstop for [at], or handles a `null` time when nothing is due. */
    fun schedule(at: Long?)
}
