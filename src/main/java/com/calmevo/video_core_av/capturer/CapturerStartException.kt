package com.calmevo.video_core_av.capturer

/**
 * Exception to throw when something goes wrong starting a capturer
 */
public class CapturerStartException(message: String) : CapturerException(message)
