/*
 * Static helper that builds an Android CallAudioState from a mute flag, the current route code and
 * the supported-route bitmask.
 */
package com.calmevo.video_extension_audio.extensions;

import android.telecom.CallAudioState;

public abstract class CallAudioStateFactory {

  public static CallAudioState createCallAudioState(boolean isMuted, int routeCode, int supportedRouteMask) {
      return new CallAudioState(isMuted, routeCode, supportedRouteMask);
  }

}
