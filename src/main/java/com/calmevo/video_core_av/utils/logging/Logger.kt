/*
 * Each constant is a distinct single bit, so several can be combined in one mask with bitwise or.
 */
package com.calmevo.video_core_av.utils.logging

const val PEER_CONNECTION = 0b00000001

const val PUBLISHER = 0b00000010

const val SUBSCRIBER = 0b00000100

const val ROOM = 0b00001000

const val CAPTURER = 0b00010000

const val STREAM_VIDEO_VIEW = 0b00100000

const val WEBRTC = 0b01000000
