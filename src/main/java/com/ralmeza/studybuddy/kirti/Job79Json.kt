/*
 * Turns server response text into hint, song and shop models, accepting either a bare payload or
 * one wrapped under a named key. Every reader parses through el, which uses the shared KirtiJson
 * configuration. List readers go through array and decode each element with KirtiRewardsJson.safe,
 * dropping null results. Single-object readers for hints, items and the child shop throw
 * KirtiApiException(200, "bad_body") when the body is not an object. The request readers return
 * null or an empty KShopRequested instead.
 */
package com.ralmeza.studybuddy.kirti

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object Job79Json {
    /**
     * A getter, so KirtiJson.json is read again on each access.
     */
    private val json get() = KirtiJson.json
    private fun el(text: String): JsonElement = json.parseToJsonElement(text)

    /** Accepts a bare array, or an object holding one under the first matching key; otherwise empty. */
    private fun array(text: String, vararg keys: String): JsonArray {
        val e = el(text)
        if (e is JsonArray) return e
        val o = e as? JsonObject ?: return JsonArray(emptyList())
        // The first key in argument order holding an array wins, so array(text, "items", "shop")
        // prefers "items" when both exist.
        for (k in keys) (o[k] as? JsonArray)?.let { return it }
        return JsonArray(emptyList())
    }

    fun hint(text: String): KHint {
        val o = el(text) as? JsonObject ?: throw KirtiApiException(200, "bad_body")
        // Falls back to the whole object when there is no "hint" object; decode errors from
        // decodeFromJsonElement propagate.
        val inner = (o["hint"] as? JsonObject) ?: o
        return json.decodeFromJsonElement(KHint.serializer(), inner)
    }

    fun songs(text: String): KSongs {
        val e = el(text)
        if (e is JsonArray) {
            // In the bare-array form, songs still lacking a videoId after fixed are dropped, and
            // the first KSongs argument is set to 0.
            val arr = e.mapNotNull { KirtiRewardsJson.safe(it, KSong.serializer())?.fixed() }
                .filter { it.videoId.isNotBlank() }
            return KSongs(0, arr)
        }
        // The object form is decoded as a whole, so one malformed song fails the entire call.
        val k = json.decodeFromJsonElement(KSongs.serializer(), e)
        val fixed = k.songs.map { it.fixed() }.filter { it.videoId.isNotBlank() }
        return k.copy(songs = fixed)
    }

    // A blank videoId falls back to youtubeId when that one is present.
    private fun KSong.fixed(): KSong = if (videoId.isNotBlank()) this
        else if (!youtubeId.isNullOrBlank()) copy(videoId = youtubeId) else this

    fun shopItems(text: String): List<KShopItem> =
        array(text, "items", "shop").mapNotNull { KirtiRewardsJson.safe(it, KShopItem.serializer()) }

    fun shopItem(text: String): KShopItem {
        val o = el(text) as? JsonObject ?: throw KirtiApiException(200, "bad_body")
        val inner = (o["item"] as? JsonObject) ?: o
        return json.decodeFromJsonElement(KShopItem.serializer(), inner)
    }

    fun requests(text: String): List<KShopRequest> =
        array(text, "requests", "items").mapNotNull { KirtiRewardsJson.safe(it, KShopRequest.serializer()) }

    fun request(text: String): KShopRequest? {
        val o = el(text) as? JsonObject ?: return null
        val inner = (o["request"] as? JsonObject) ?: o
        return KirtiRewardsJson.safe(inner, KShopRequest.serializer())
    }

    fun childShop(text: String): KChildShop {
        val o = el(text) as? JsonObject ?: throw KirtiApiException(200, "bad_body")
        val inner = (o["shop"] as? JsonObject) ?: o
        return json.decodeFromJsonElement(KChildShop.serializer(), inner)
    }

    fun requested(text: String): KShopRequested {
        val o = el(text) as? JsonObject ?: return KShopRequested()
        // Takes the "request" object, else the whole body if it has a "status" key, else none.
        val reqObj = (o["request"] as? JsonObject) ?: if (o.containsKey("status")) o else null
        return KShopRequested(
            request = KirtiRewardsJson.safe(reqObj, KShopRequest.serializer()),
            coins = KirtiRewardsJson.safe(o["coins"], KCoins.serializer()),
        )
    }

    fun encodeSongs(s: KSongs): String = json.encodeToString(KSongs.serializer(), s)
    fun encodeRequests(l: List<KShopRequest>): String =
        json.encodeToString(ListSerializer(KShopRequest.serializer()), l)
}
