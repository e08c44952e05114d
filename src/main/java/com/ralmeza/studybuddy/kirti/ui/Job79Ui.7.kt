package com.ralmeza.studybuddy.kirti.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralmeza.studybuddy.kirti.Job81Services
import com.ralmeza.studybuddy.kirti.KSong
import com.ralmeza.studybuddy.kirti.SongRules
import com.ralmeza.studybuddy.ui.BrandTokens
import com.ralmeza.studybuddy.ui.design.Pastel
import com.ralmeza.studybuddy.ui.design.PrimaryButton
import com.ralmeza.studybuddy.ui.design.SecondaryButton
import com.ralmeza.studybuddy.ui.design.Space

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SongCard(
    song: KSong,
    childId: String? = null,
    /** Show the in-app [YouTubePlayer]; otherwise a static placeholder is drawn. */
    player: Boolean = true,
    /** Open with the share row already showing. */
    initialSharing: Boolean = false,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // There is no key, so the api is built once for as long as this card stays in composition.
    val api = remember { Job81Services.api(context) }
    val scope = rememberCoroutineScope()
    // This is checked on every recomposition, but it only sets the starting value of blocked for
    // each videoId.
    val playable = SongRules.playable(song)

    // Songs that can't play in the app start in the blocked state.
    var blocked by remember(song.videoId) { mutableStateOf(!playable) }
    // The State holders themselves are kept, not just their values, so songEvent and ShareTargets
    // receive the same liked and likes objects this card reads.
    val likedState = remember(song.videoId) { mutableStateOf(song.liked) }
    var liked by likedState
    val likesState = remember(song.videoId) { mutableStateOf(song.likes) }
    var likes by likesState
    var sharing by remember(song.videoId) { mutableStateOf(initialSharing) }
    var note by remember(song.videoId) { mutableStateOf<String?>(null) }
    var played by remember(song.videoId) { mutableStateOf(false) }

    Pastel(color = BrandTokens.butter, modifier = Modifier.testTag("kirti-song")) {
        Text("🎵 Song time! You finished your sheet.", color = BrandTokens.ink,
            fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        if (song.title.isNotBlank()) {
            Text(song.title, color = BrandTokens.ink, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.testTag("kirti-song-title"))
        }

        if (!blocked) {
            if (player) {
                // A player failure flips the card to the blocked fallback; `play` is sent once per card.
                val onFallback = remember(blocked) { { blocked = true; Unit } }
                // The keys recreate the lambda whenever played, liked or likes change, so it never
                // reads stale values. The !played check means "play" is sent once per videoId even
                // if the player reports a start again after a pause or seek.
                val onStarted = remember(played, song, scope, api, childId, liked, likes) {
                    {
                        if (!played) {
                            played = true
                            songEvent(song, scope, api, childId, likedState, likesState, "play")
                        }
                        Unit
                    }
                }
                YouTubePlayer(song, onFallback, onDone, onStarted)
            } else {
                // Player turned off: a static placeholder in its place.
                Box(
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black)
                        .testTag("kirti-song-player"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▶", color = Color.White, style = MaterialTheme.typography.displaySmall)
                }
            }
        } else {
            Text(
                "This song can't play inside the app.", color = BrandTokens.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("kirti-song-blocked"),
            )
            val openOnYoutube = remember(context, song, onDone) {
                {
                    // startActivity throws when no app can handle the link. The error is swallowed
                    // so that onDone still runs and the card closes either way.
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets this start even when context is not an
                        // Activity context.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(SongRules.link(song)))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    onDone()
                }
            }
            PrimaryButton("▶ Open in YouTube", onClick = openOnYoutube,
                modifier = Modifier.testTag("kirti-song-youtube"))
        }

        // Like and share buttons.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top) {
            val likeLabel = SongRules.likeLabel(liked, likes)
            SecondaryButton(
                likeLabel, modifier = Modifier.weight(1f).testTag("kirti-song-like"),
                onClick = remember(liked, likes, song, scope, api, childId) {
                    {
                        val next = SongRules.toggle(liked, likes)
                        // This is captured before liked is overwritten. Reading !liked after the
                        // next line would send the opposite event.
                        val becomingLiked = !liked
                        // The like is shown right away, before songEvent is sent.
                        liked = next.first
                        likes = next.second
                        songEvent(song, scope, api, childId, likedState, likesState,
                            if (becomingLiked) "like" else "unlike")
                    }
                },
            )
            SecondaryButton(
                "📤 Share", modifier = Modifier.weight(1f).testTag("kirti-song-share"),
                onClick = remember(sharing) { { sharing = !sharing } },
            )
        }

        // Share targets, shown while sharing is on.
        if (sharing) {
            // Looked up once and remembered.
            val whatsAppInstalled = remember { SongShare.whatsAppPackage(context) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalArrangement = Arrangement.spacedBy(Space.s)) {
                // Sharing and note are passed as setters so the share targets can close the row
                // and post a message without owning that state.
                ShareTargets(whatsAppInstalled, context, song, scope, api, childId, likedState, likesState,
                    onSharing = { sharing = it }, onNote = { note = it })
            }
        }

        note?.let {
            // A live region so TalkBack announces the note.
            Text(
                it, color = BrandTokens.ink, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }

        // Skip only closes the card; no song event is sent.
        SecondaryButton("Skip", onClick = onDone, modifier = Modifier.testTag("kirti-song-skip"))
    }
}
