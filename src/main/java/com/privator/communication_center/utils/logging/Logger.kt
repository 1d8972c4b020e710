package com.privator.communication_center.utils.logging

/** The call logging tag */
const val CALL = 1 shl 7

/** The call client logging tag */
const val CALL_CLIENT = 1 shl 8
