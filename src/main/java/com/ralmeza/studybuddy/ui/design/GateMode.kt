/*
 * Lists the three modes a gate can be in: unlock, create, confirm.
 */
package com.ralmeza.studybuddy.ui.design

enum class GateMode { UNLOCK, CREATE, CONFIRM }
