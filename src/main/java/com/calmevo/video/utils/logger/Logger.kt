/*
 * Defines six distinct single-bit constants, which can be combined with OR, and a shared
 * PriorityLogger that stays null until assigned.
 */
package com.calmevo.video.utils.logger

import com.calmevo.video_utils.logging.PriorityLogger

const val INPUTS = 0x10000

const val STREAMS = 0x08000

const val COLLABORATION = 0x40000

const val CHAT_BOX = 0x20000

const val PHONE_CALL = 0x04000

const val PHONE_BOX = 0x02000

/**
 * The logger in use
 */
var logger: PriorityLogger? = null
