/*
 * Moods Kirti can show, which BuddyMoods picks by priority and aims.
 */
package com.ralmeza.studybuddy.kirti.ui

enum class BuddyMood { CALM, HAPPY, ENCOURAGE, THINKING, LISTENING, EXCITED, SLEEPY, LOOKING }
