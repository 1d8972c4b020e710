package com.calmevo.video_networking.connector

import java.util.Date

/**
 * Provides an access token.
 */
typealias AccessTokenProvider = suspend (Date) -> Result<String>
