package com.ralmeza.studybuddy.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralmeza.studybuddy.config.ClaudeLogin
import com.ralmeza.studybuddy.ui.design.P17AiEngine
import com.ralmeza.studybuddy.ui.design.P18Usage
import com.ralmeza.studybuddy.ui.design.openUrl

// --- P17: AI engine ------------------------------------------------------------
@Composable
fun P17Route(ctx: RouteCtx) {
    val entrySt = ctx.family
    val cfg by ctx.app.effectiveConfig.collectAsState()
    // The draft starts on "claude" when the family uses the managed "study_buddy" engine, so the
    // picker never offers the managed engine as a key provider. It is remembered once, so later
    // provider changes do not reset it.
    var provider by remember { mutableStateOf(entrySt.llm.provider.takeIf { it != "study_buddy" } ?: "claude") }
    // The key draft always starts empty; a saved key is never loaded back into it.
    var key by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf<String?>(null) }
    var shareDiag by remember { mutableStateOf(false) }
    // Both checks must pass: a provider other than the managed one, and a stored encrypted key.
    // This gates the masked hint, the attention flag and the remove action.
    val hasKey = entrySt.llm.provider != "study_buddy" && entrySt.llm.encryptedKey != null
    // A null URL turns metered mode off, and the sign-in action then does nothing.
    val signInUrl = ClaudeLogin.signInUrl(cfg)
    P17AiEngine(
        managed = entrySt.llm.provider == "study_buddy",
        provider = provider, onProvider = { provider = it }, keyDraft = key, onKeyDraft = { key = it },
        savedKeyHint = if (hasKey) "•••• (${providerLabel(entrySt.llm.provider)})" else null,
        keyNeedsAttention = hasKey && needsAttention(entrySt.llm.keyStatus),
        // Offered only when a sign-in URL is available.
        canMeteredMode = signInUrl != null,
        onUseIncluded = {
            ctx.app.useStudyBuddyModels()
            banner = "Study Buddy's included engine is in use."
        },
        onSignInWithClaude = {
            if (signInUrl != null) {
                openUrl(ctx.context, signInUrl)
            }
        },
        onUseMine = { banner = "Format looks right. The live check runs on the Study Buddy server when you save; until then the included engine answers." },
        onSave = {
            ctx.app.saveLlmKey(provider, key)
            key = ""                                    // never echo it into UI state
            banner = "Saved. The key is stored encrypted on this phone and never shown again."
        },
        onRemoveKey = if (hasKey) { {
            ctx.app.revokeLlmKey()
            banner = "Your key was removed. Study Buddy's models are in use."
        } } else null,
        onUpgrade = { ctx.go("P25") },
        shareDiagnostics = shareDiag, onShareDiag = { shareDiag = !shareDiag },
        banner = banner,
        onBack = { ctx.back() },
    )
}

// --- P18: usage ----------------------------------------------------------------
@Composable
fun P18Route(c: RouteCtx) {
    val st = c.family
    // The first seven characters of "yyyy-MM-dd" are kept, so any day of a month maps to
    // "yyyy-MM-01".
    val monthStart = java.time.LocalDate.now().toString().take(7) + "-01"
    val store = com.ralmeza.studybuddy.ui.usage.UsageRepository.get(c.context)
    val usageFlow by store.usage.collectAsState()
    // The Unit key runs the refresh once per entry into the screen, not on every recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { store.refresh(null) }
    val u = usageFlow[""] // the meter stored under the empty key
    // Sessions recorded in the current month ("yyyy-MM" prefix).
    val voiceNow = st.sessions.count { it.date.startsWith(monthStart.take(7)) }
    // Month names are always English, whatever the device locale.
    P18Usage(
        periodLabel = java.time.LocalDate.now().month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH),
        chatsUsed = voiceNow,
        voiceUsed = st.children.size,
        rolledNote = u?.let {
            "${com.ralmeza.studybuddy.ui.usage.UsageRules.pctShown(it)}% this week \u00b7 voice ${com.ralmeza.studybuddy.ui.usage.UsageRules.voiceLine(it)} \u00b7 ${com.ralmeza.studybuddy.ui.usage.UsageRules.tokenLine(it)} \u00b7 ${com.ralmeza.studybuddy.ui.usage.UsageRules.resetLong(it)}"
        } ?: "shown when Study Buddy's server answers",
        byokNote = if (st.llm.provider != "study_buddy") "Buddy's replies are routed to your ${providerLabel(st.llm.provider)} key." else null,
        onUpgrade = { c.go("P19") },
        onBack = { c.back() },
    )
}
