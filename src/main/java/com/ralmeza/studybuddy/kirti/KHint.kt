/*
 * Defines a serializable hint record with level, maximum level, texts, flags and optional KCoins
 * values.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that lacks any field.
 */
@Serializable
data class KHint(val level:Int=1, val maxLevel:Int=3, val text:String="", val say:String="", val scene:Boolean=false, val cost:KCoins?=null,
                 val coins:KCoins?=null, val debt:Boolean=false)
