/*
 * Holds six composable lambdas that render ConversationComponent in three sample states, each
 * created once and reused across compositions. They come in pairs: an outer lambda draws a Surface
 * filled with the theme's surface colour and passes the matching inner lambda as that Surface's
 * content, so each state appears on the themed background. The inner lambdas differ only in the
 * ConversationState and arguments they hand to ConversationComponent: a default state with no-op
 * handlers, a state with an empty element list, and a state built from mockConversationElements.
 * Every body shares one shape: skip check, optional trace span, call, closing trace.
 */
package com.calmevo.video_sdk.chat.conversation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.calmevo.video_sdk.chat.conversation.model.ConversationState
import com.calmevo.video_sdk.chat.conversation.model.mock.mockConversationElements
import com.calmevo.video_sdk.common.immutablecollections.ImmutableList

// Cached composable lambdas used by the ConversationComponent previews.
internal object `ComposableSingletons$ConversationComponentKt` {
  /**
   * Inner content of the first pair: a default ConversationState with three empty handlers and a
   * scroll state, so the component is drawn with its interactions wired but doing nothing.
   */
  val `lambda-1`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(1560201129, false) {
          composer: Composer,
          i: Int
        ->
        // Skip recomposition when nothing changed and the composer allows skipping
        if ((i and 11) != 2 || !composer.skipping) {
          // Start and end events sit behind the same tracing check, so a span is recorded only
          // while a trace runs; the key passed here matches the one given to
          // composableLambdaInstance.
          if (isTraceInProgress()) {
            traceEventStart(
              1560201129,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-1.<anonymous> (ConversationComponent.kt:224)"
            )
          }
          // The two nulls leave those inputs absent while the three empty lambdas fill the
          // function parameters; the list state is remembered through this composer, so its scroll
          // position persists across recompositions of this lambda.
          ConversationComponent(
            ConversationState(),
            null,
            null,
            { },
            { },
            { },
            rememberLazyListState(0, 0, composer, 0, 3),
            Modifier.fillMaxSize(), composer, 12807174, 6
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // On a skipped pass the composer keeps the previous output of this group and moves past
          // it, so later groups stay aligned with what was recorded before.
          composer.skipToGroupEnd()
        }
      }
  /**
   * Outer lambda of the first pair; it reads lambda-1 from this object when invoked, so both refer
   * to one cached instance.
   */
  val `lambda-2`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(-1688153747, false) {
          composer: Composer,
          i: Int
        ->
        if ((i and 11) != 2 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
              -1688153747,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-2.<anonymous> (ConversationComponent.kt:223)"
            )
          }
          // Only the colour and the content are chosen here; the other Surface inputs are passed
          // as null or zero.
          Surface(null, null, MaterialTheme.colors.surface, 0L, null, 0.0f,
          `ComposableSingletons$ConversationComponentKt`.`lambda-1`, composer, 1572864, 59
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
  /**
   * Inner content of the empty case: the state wraps an empty ImmutableList and every optional
   * argument, the scroll state included, is null, showing the component with no elements and no
   * handlers.
   */
  val `lambda-3`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(-1615525574, false) {
          composer: Composer,
          i: Int
        ->
        if ((i and 11) != 2 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
              -1615525574,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-3.<anonymous> (ConversationComponent.kt:240)"
            )
          }
          ConversationComponent(
            ConversationState(
              ImmutableList(emptyList())
            ), null, null, null, null, null, null,
            Modifier.fillMaxSize(), composer, 12582918, 126
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
  /**
   * Wraps lambda-3 in the themed Surface, as lambda-2 does for lambda-1.
   */
  val `lambda-4`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(1607906302, false) {
          composer: Composer,
          i: Int
        ->
        if ((i and 11) != 2 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
              1607906302,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-4.<anonymous> (ConversationComponent.kt:239)"
            )
          }
          Surface(null, null, MaterialTheme.colors.surface, 0L, null, 0.0f,
          `ComposableSingletons$ConversationComponentKt`.`lambda-3`, composer, 1572864, 59
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
  /**
   * Inner content of the populated case: the same null arguments as lambda-3, but the state
   * carries mockConversationElements instead of an empty list.
   */
  val `lambda-5`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(1046098037, false) {
          composer: Composer,
          i: Int
        ->
        if ((i and 11) != 2 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
              1046098037,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-5.<anonymous> (ConversationComponent.kt:252)"
            )
          }
          ConversationComponent(
            ConversationState(
              mockConversationElements
            ), null, null, null, null, null, null,
            Modifier.fillMaxSize(), composer, 12582918, 126
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
  /**
   * Wraps lambda-5 in the themed Surface, completing the third pair.
   */
  val `lambda-6`: Function2<Composer, Int, Any?> =
      composableLambdaInstance(1329716017, false) {
          composer: Composer,
          i: Int
        ->
        if ((i and 11) != 2 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
              1329716017,
              i,
              -1,
              "com.calmevo.video_sdk.chat.conversation.ComposableSingletons\$ConversationComponentKt.lambda-6.<anonymous> (ConversationComponent.kt:251)"
            )
          }
          Surface(null, null, MaterialTheme.colors.surface, 0L, null, 0.0f,
          `ComposableSingletons$ConversationComponentKt`.`lambda-5`, composer, 1572864, 59
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
}
