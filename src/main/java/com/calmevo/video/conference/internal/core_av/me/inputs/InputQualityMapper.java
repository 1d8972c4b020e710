/*
 * Converts a capturer FrameQuality into an Input.Video.Quality. It builds the definition from the
 * frame's width and height through the companion's create and carries the frame rate over
 * unchanged.
 */
package com.calmevo.video.conference.internal.core_av.me.inputs;

import com.calmevo.video.conference.Input;
import com.calmevo.video_core_av.capturer.video.provider.FrameQuality;

public abstract class InputQualityMapper {
    public static final Input.Video.Quality toVideoQuality(FrameQuality quality) {
        return buildVideoQuality(quality);
    }

    private static final Input.Video.Quality buildVideoQuality(FrameQuality quality) {
        return new Input.Video.Quality(
                Input.Video.Quality.Definition.Companion.create(
                        quality.getWidth(),
                        quality.getHeight()
                ),
                quality.getFps()
        );

    }
}
