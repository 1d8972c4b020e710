/*
 * Static helper returning a new, unconfigured Android picture-in-picture parameters builder.
 */
package com.calmevo.video_sdk.call;

import android.app.PictureInPictureParams;

public abstract class PipUtils {

    public static PictureInPictureParams.Builder createPipBuilder() {
        return new PictureInPictureParams.Builder();
    }

}
