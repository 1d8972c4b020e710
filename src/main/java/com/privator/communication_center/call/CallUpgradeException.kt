package com.privator.communication_center.call

/**
 * Servers error callback if process of upgrading the call from [CallType.AUDIO_UPGRADABLE]
 * to [CallType.AUDIO_VIDEO] has failed
 */
class CallUpgradeException internal constructor(message: String) : CallException(message)
