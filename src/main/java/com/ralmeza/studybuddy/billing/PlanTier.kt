package com.ralmeza.studybuddy.billing

/** Static plan info: name, price and feature list. */
data class PlanTier(val name: String, val price: String, val features: List<String>)
