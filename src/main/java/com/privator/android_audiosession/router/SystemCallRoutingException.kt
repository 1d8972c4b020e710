package com.privator.android_audiosession.router

/**
 * The system call routing exception
 */
class SystemCallRoutingException :
    RoutingException("Unable to route the selected audio output hardware while already in a system call.")
