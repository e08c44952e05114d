package com.ralmeza.studybuddy.kirti

import java.net.URLEncoder

import kotlin.Pair

/**
 * The listener's pure rules. No Android deps. A share link, the player and any other caller
 * agree here on what counts as a watchable song.
 */
object SongRules {
    /**
     * Both shapes are anchored, so blank ids and ids with other characters never play.
     */
    private val VIDEO = Regex("^[A-Za-z0-9_-]{6,32}$")
    private val LIST = Regex("^[A-Za-z0-9_-]{10,64}$")

    /** videoId with the legacy youtubeId as a fallback (may be ""). */
    fun youtubeId(s: KSong): String = s.videoId.ifBlank { s.youtubeId ?: "" }

    /** A playlist: kind "playlist", or no kind and a list id shape. */
    fun isPlaylist(s: KSong): Boolean = s.kind == "playlist" || (s.kind.isNullOrBlank() && youtubeId(s).let {
        // The prefix rule applies only without a kind and only past 16 characters, so a short id
        // like "PLabc12" stays a video.
        it.length > 16 && (it.startsWith("PL") || it.startsWith("OLAK") || it.startsWith("UU") || it.startsWith("RD"))
    })

    /** Plays in the player = a valid video id, or a valid playlist id. */
    fun playable(s: KSong): Boolean {
        val id = youtubeId(s)
        // Playlist ids need the longer LIST shape: an 8-character id with kind "playlist" is not
        // playable, though it would pass as a video.
        return if (isPlaylist(s)) LIST.matches(id) else VIDEO.matches(id)
    }

    /** The share link. Playlists link to the list itself, otherwise to the video. */
    fun link(s: KSong): String {
        val id = youtubeId(s)
        return if (isPlaylist(s)) "https://www.youtube.com/playlist?list=$id"
        else "https://www.youtube.com/watch?v=$id"
    }

    /** Share sheet text: title (if not blank) + link. */
    fun shareText(s: KSong): String =
        listOfNotNull(s.title.takeIf { it.isNotBlank() }, link(s)).joinToString("\n")

    /** Like button copy; a null or non-positive count shows no number. */
    fun likeLabel(liked: Boolean, likes: Int?): String =
        (if (liked) "❤️ Liked" else "🤍 Like") + (likes?.takeIf { it > 0 }?.let { " · $it" } ?: "")

    /** Optimistic toggle: flips liked and moves the count by one, never below zero. */
    fun toggle(liked: Boolean, likes: Int?): Pair<Boolean, Int?> =
        !liked to likes?.let { if (liked) (it - 1).coerceAtLeast(0) else it + 1 }

    /**
     * The watch-page iframe player. Lists autoplay shuffled via onReady → setShuffle(true).
     */
    fun playerHtml(s: KSong, origin: String = "https://api.app.example"): String {
        val id = URLEncoder.encode(youtubeId(s), "UTF-8")
        // Each base already ends in ? or &, so the shared parameters append directly.
        val src = if (isPlaylist(s))
            "https://www.youtube.com/embed/videoseries?list=$id&" else "https://www.youtube.com/embed/$id?"
        // enablejsapi=1 lets the page's YT.Player control this frame.
        val p = src + "enablejsapi=1&autoplay=1&mute=0&playsinline=1&rel=0&modestbranding=1&fs=0" +
            "&origin=" + URLEncoder.encode(origin, "UTF-8")
        // SB gets 'playing' once on the first state 1, and 'muted' or 'blocked' 2.5 s after ready
        // if nothing is playing or the player is still muted; the button then retries with sound.
        // It gets ended on state 0, and error -1 if the API is still missing after 10 s.
        return """<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#p{position:absolute;inset:0;width:100%;height:100%;border:0}
#s{display:none;position:absolute;left:0;right:0;top:12px;margin:0 auto;width:78%;height:64px;border:0;border-radius:32px;background:#FFF0BD;color:#332641;font:bold 20px sans-serif}</style></head><body>
<iframe id="p" src="$p" allow="autoplay; encrypted-media; picture-in-picture" allowfullscreen></iframe>
<button id="s" onclick="sound()">&#9654; Tap to play with sound</button>
<script>
var pl=null,started=false,playing=false;
function sound(){if(!pl)return;try{pl.unMute();pl.setVolume(100);pl.playVideo();}catch(e){}document.getElementById('s').style.display='none';}
function check(){if(!pl)return;var m=false;try{m=pl.isMuted();}catch(e){}if(!playing||m){document.getElementById('s').style.display='block';SB.state(m?'muted':'blocked');}}
function onYouTubeIframeAPIReady(){pl=new YT.Player('p',{events:{
onReady:function(e){try{${if (isPlaylist(s)) "e.target.setShuffle(true);" else ""}e.target.unMute();e.target.setVolume(100);e.target.playVideo();}catch(x){}setTimeout(check,2500);},
onError:function(e){SB.error(e.data);},
onStateChange:function(e){if(e.data===1){playing=true;try{if(e.target.isMuted()){e.target.unMute();e.target.setVolume(100);}}catch(x){}if(!started){started=true;SB.state('playing');}}if(e.data===0)SB.ended();}}});}
setTimeout(function(){if(typeof YT==='undefined'||!YT.Player){SB.error(-1);}},10000);
</script><script src="https://www.youtube.com/iframe_api"></script></body></html>"""
    }
}
