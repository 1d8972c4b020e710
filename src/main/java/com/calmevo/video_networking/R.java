package com.calmevo.video_networking;

public final class R {
  private R() {}
}
