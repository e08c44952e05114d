package com.ralmeza.studybuddy.kirti.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralmeza.studybuddy.kirti.KCoins
import com.ralmeza.studybuddy.ui.design.Eyebrow

// Content of the "My coins" pastel card on the child's rewards screen.
internal fun KirtiChildRewardsContentLambda(coins: KCoins): @Composable ColumnScope.() -> Unit = {
    Eyebrow("My coins")
    CoinCounters(coins, large = true)
    DebtNote(coins)
}
