/*
 * Abstract class with no members, holding no state or behavior.
 */
package com.calmevo.video_utils;

public abstract class VideoUtilsBase {

}
