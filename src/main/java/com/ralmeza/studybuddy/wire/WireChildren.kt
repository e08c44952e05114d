package com.ralmeza.studybuddy.wire

import com.ralmeza.studybuddy.data.FamilyState

/**
 * Builds stable text signatures of a family's children, so callers can tell
 * whether anything relevant changed between two snapshots.
 */
object WireChildren {
 // Children sorted by id, each as "id:trimmed name:class", joined with "|".
 public fun signature(children: List<Triple<String, String, Int>>): String =
 children.sortedBy { it.first }.joinToString("|") {
 "${it.first}:${it.second.trim()}:${it.third}"
 }

 // Fuller signature: the plain [signature] plus the parent PIN hash, every
 // child's PIN hash and every child's notification slots.
 public fun backupSignature(s: FamilyState): String =
 signature(s.children.map { Triple(it.id, it.name, it.schoolClass) }) +
 "#p=${s.parentPin?.hash ?: ""}" +
 "#c=${s.children.sortedBy { it.id }.joinToString(",") { "${it.id}:${it.pin.hash}" }}" +
 "#n=${s.children.sortedBy { it.id }.joinToString(",") { c ->
 "${c.id}:" + c.notifications
 .joinToString(";") { "${it.time}/${it.subject}" }
 }}"
}
