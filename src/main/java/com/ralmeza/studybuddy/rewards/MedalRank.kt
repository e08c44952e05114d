package com.ralmeza.studybuddy.rewards

/** A medal rank: a display tier plus the lifetime-points threshold that earns it. */
enum class MedalRank(val tier: Int, val code: String, val threshold: Int, val label: String) {
    /**
     * Thresholds rise with tier; each rank needs at least its threshold in lifetime points.
     */
    BRONZE(1, "rank_bronze", 20, "Bronze Explorer"),
    SILVER(2, "rank_silver", 60, "Silver Explorer"),
    GOLD(3, "rank_gold", 120, "Gold Explorer"),
    PLATINUM(4, "rank_platinum", 220, "Platinum Explorer"),
}
