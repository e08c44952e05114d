/*
 * Fixed set of icon identifiers that design components choose from.
 */
package com.ralmeza.studybuddy.ui.design

enum class SbIcon {
    SUN, LEAF, MOON, FISH, STAR, BOOK, CAT, BALL, CLOUD, MIC, CAMERA, CLOCK,
    LOCK, HOME, CHECK, PLAY, PAUSE, BACK, PLUS, SHARE, CHEVRON, MAIL, GOOGLE,
}
