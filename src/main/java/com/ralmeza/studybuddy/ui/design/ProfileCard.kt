/*
 * Profile entry that pairs a mascot with an optional photo, which defaults to null.
 */
package com.ralmeza.studybuddy.ui.design

import androidx.compose.ui.graphics.ImageBitmap
import com.ralmeza.studybuddy.data.Mascot

data class ProfileCard(val id: String, val name: String, val mascot: Mascot, val photo: ImageBitmap? = null)
