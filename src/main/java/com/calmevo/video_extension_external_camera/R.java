package com.calmevo.video_extension_external_camera;

public final class R {
  private R() {}
}
