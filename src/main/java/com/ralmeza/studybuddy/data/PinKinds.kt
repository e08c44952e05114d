/*
 * Two string constants, "number" and "picture", identifying PIN kinds.
 */
package com.ralmeza.studybuddy.data

const val PIN_NUMBER = "number"
const val PIN_PICTURE = "picture"
