/*
 * Holds four composable lambdas that draw sample chat messages with fixed text and the time
 * "15:01". lambda_2 places lambda_1, a message from another user, inside a Surface. lambda_4 does
 * the same with lambda_3, the user's own message marked Read. Every body follows one pattern: it
 * runs when the changed flags or a non-skipping composer require it and brackets its work in trace
 * events while tracing is on; otherwise it calls skipToGroupEnd so the composer moves past the
 * group. The lambdas keep no state between calls.
 */
package com.calmevo.video_sdk.chat.conversation.view.item

import androidx.compose.material.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.calmevo.video_sdk.chat.conversation.model.Message
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Singleton wrapper for composable lambdas
 *
 */
internal object `ComposableSingletons$MessageItemKt` {
    /**
     * @suppress
     */
    val lambda_1: (Composer, Int) -> Any? = composableLambdaInstance(
        -954816181,
        false
    ) { composer: Composer, changed: Int ->
        if ((changed and 0b1011) != 0b0010 || !composer.skipping)  {
            // Tracing is checked before the start so no event is emitted when nothing records it.
            // The key passed here matches the one given to composableLambdaInstance, which ties
            // the event to this lambda.
            if (isTraceInProgress()) {
                traceEventStart(
                    -954816181,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.chat.conversation.view.item.ComposableSingletons\$MessageItemKt.lambda-1.<anonymous> (MessageItem.kt:280)"
                )
            }
            // The sample message is built anew on every run of this body from a fixed user id,
            // message id, text and time. The composer and the trailing ints are handed on for the
            // callee's own change tracking.
            OtherMessageItem(
                Message.OtherMessage(
                        "userId8",
                        "id8",
                        "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
                        "15:01"
                    ),
                false,
                false,
                null,
                null,
                composer,
                0,
                30
            )
            // Closes the event opened above, and the same tracing check keeps start and end
            // paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only when the composer is skipping and the masked flags equal 0b0010, so the
            // earlier output is kept and OtherMessageItem is not called again.
            composer.skipToGroupEnd()
        }
    }

    /**
     * @suppress
     */
    val lambda_2: (Composer, Int) -> Any? = composableLambdaInstance(
        -1492764401,
        false
    ) { composer: Composer, changed: Int ->
        if ((changed and 0b1011) != 0b0010 || !composer.skipping)  {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1492764401,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.chat.conversation.view.item.ComposableSingletons\$MessageItemKt.lambda-2.<anonymous> (MessageItem.kt:279)"
                )
            }
            // Surface receives lambda_1 as its content, so the other user's message is drawn
            // inside it. The leading arguments are passed as null or zero.
            Surface(
                null,
                null,
                0L,
                0L,
                null,
                0.0f,
                lambda_1,
                composer,
                1572864,
                63
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * @suppress
     */
    val lambda_3: (Composer, Int) -> Any? = composableLambdaInstance(
        216889103,
        false
    ) { composer: Composer, changed: Int ->
        if ((changed and 0b1011) != 0b0010 || !composer.skipping)  {
            if (isTraceInProgress()) {
                traceEventStart(
                    216889103,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.chat.conversation.view.item.ComposableSingletons\$MessageItemKt.lambda-3.<anonymous> (MessageItem.kt:296)"
                )
            }
            // Each run creates a new MutableStateFlow holding Message.State.Read, so the item
            // starts from the Read state and no flow is shared between runs.
            MyMessageItem(
                Message.MyMessage(
                        "id8",
                        "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
                        "15:01",
                        MutableStateFlow(Message.State.Read)
                    ),
                false,
                false,
                null,
                composer,
                0,
                14
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Follows the same skip rule as lambda_1, so the earlier output of MyMessageItem is
            // kept.
            composer.skipToGroupEnd()
        }
    }

    /**
     * @suppress
     */
    val lambda_4: (Composer, Int) -> Any? = composableLambdaInstance(
        -15098421,
        false
    ) { composer: Composer, changed: Int ->
        if ((changed and 0b1011) != 0b0010 || !composer.skipping)  {
            if (isTraceInProgress()) {
                traceEventStart(
                    -15098421,
                    changed,
                    -1,
                    "com.calmevo.video_sdk.chat.conversation.view.item.ComposableSingletons\$MessageItemKt.lambda-4.<anonymous> (MessageItem.kt:295)"
                )
            }
            // This has the same shape as lambda_2, but its content is lambda_3, so the user's own
            // message is shown inside the Surface.
            Surface(
                null,
                null,
                0L,
                0L,
                null,
                0.0f,
                lambda_3,
                composer,
                1572864,
                63
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
