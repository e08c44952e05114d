package com.ralmeza.studybuddy.ui.design

import java.util.Comparator

/** Pending (requested but not yet fulfilled) rewards come first. */
internal val P16RewardsComparator = Comparator<RewardRow> { a, b ->
    fun pending(row: RewardRow) = row.requested && !row.fulfilled
    // Arguments are swapped so pending rows (true) sort before non-pending rows; ties compare
    // equal.
    pending(b).compareTo(pending(a))
}
