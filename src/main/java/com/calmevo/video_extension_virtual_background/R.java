package com.calmevo.video_extension_virtual_background;

public final class R {
  private R() {}
}
