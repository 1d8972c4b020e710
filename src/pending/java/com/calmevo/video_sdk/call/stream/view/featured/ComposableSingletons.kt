/*
 * Holds one cached composable lambda that draws FeaturedStream with the mock stream model, three
 * false flags, two empty callbacks, two nulls and a final false, wrapped in optional trace events.
 */
package com.calmevo.video_sdk.call.stream.view.featured

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calmevo.video_sdk.call.stream.model.streamUiMock

object `ComposableSingletons$FeaturedStreamKt` {

    /**
     * Created once as an object field, so every caller shares this same lambda instance; its key
     * matches the one later given to traceEventStart.
     */
    internal val lambda_1: (Composer, Int) -> Any? =
        composableLambdaInstance(
            360903561,
            false,
        ) { composer: Composer, changed: Int ->
            // Skip when the inputs are unchanged and the composer allows skipping
            if ((changed and 11) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // Trace start and end are each emitted only while isTraceInProgress returns true,
                // so rendering is identical when tracing is off.
                if (isTraceInProgress()) {
                    traceEventStart(360903561, changed, -1,
                        "com.calmevo.video_sdk.call.stream.view.featured.ComposableSingletons\$FeaturedStreamKt.lambda-1.<anonymous> (FeaturedStream.kt:152)")
                }
                // Passes this lambda's composer so the rendered stream joins the caller's
                // composition.
                FeaturedStream(
                    streamUiMock,
                    false,
                    false,
                    false,
                    {},
                    {},
                    null,
                    null,
                    false,
                    composer,
                    221190,
                    462,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
}
