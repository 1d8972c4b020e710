/*
 * Final class with no members, holding no state or behavior.
 */
package com.calmevo.video_extension_virtual_background.segmentation;

public final class SegmentationModel {
}
