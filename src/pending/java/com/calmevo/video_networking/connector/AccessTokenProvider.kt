package com.calmevo.video_networking.connector

import ae.ErrorCallback

/**
 * Provides an access token.
 */
typealias AccessTokenProvider = ErrorCallback
