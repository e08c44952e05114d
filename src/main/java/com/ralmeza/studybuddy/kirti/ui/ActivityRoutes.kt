/*
 * Builds navigation routes for a child's activity list and detail, where LIST and DETAIL are the
 * patterns.
 */
package com.ralmeza.studybuddy.kirti.ui

/** Routes for a child's activity history. */
object ActivityRoutes {
    const val LIST = "activities/{childId}?parent={parent}"
    const val DETAIL = "activities/{childId}/item/{clientId}?parent={parent}"

    /**
     * parent defaults to false, so list("c1") gives "activities/c1?parent=false".
     */
    fun list(childId: String, parent: Boolean = false) =
        "activities/$childId?parent=$parent"

    fun detail(childId: String, clientId: String, parent: Boolean = false) =
        "activities/$childId/item/$clientId?parent=$parent"
}
