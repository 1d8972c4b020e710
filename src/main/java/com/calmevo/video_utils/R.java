package com.calmevo.video_utils;

public final class R {
  private R() {}
}
