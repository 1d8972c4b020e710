/*
 * Builds fixed composable lambdas for the feedback form, the sent screen and the star slider. Each
 * is made once through c_2.c with its own integer key, and its body takes a composer and a changed
 * bit field. Every body first tests changed against a mask and composer.s(). On a match it calls
 * composer.y() and draws nothing. Otherwise it brackets its work between n_2.X and n_2.W, and both
 * of those run only when n_2.M() is true. In the form and sent groups, lambda_3 hands lambda_2 to
 * s1_2.a, so lambda_2 must be initialized first.
 */
package com.calmevo.video_sdk.call.feedback.view

import c0.j2_2
import c0.s1_2

import com.calmevo.video_sdk.R

import g0.l_2
import g0.n_2

import n0.c_2

import o1.h_2

import t.l0_2
import t.w0_2

import w1.b0_2

// Holds the composable lambda instances shared by the feedback views.
internal object ComposableSingletons {

    /**
     * Groups the lambdas for FeedbackForm. Here lambda_1 renders the vote label and is not
     * referenced by lambda_2 or lambda_3.
     */
    object FeedbackFormKt {

        /**
         * Created once when FeedbackFormKt initializes. The key -1566563166 is repeated in the
         * n_2.X call below, so both calls carry the same identifier.
         */
        internal val lambda_1: (w0_2, l_2, Int) -> Unit = c_2.c(
            -1566563166,
            false,
            { it: w0_2, composer: l_2, changed: Int ->
                if (changed and 0b0101_0001 == 0b10000 && composer.s()) {
                    // Reached only when changed masked by 0b0101_0001 is exactly 0b10000 and
                    // composer.s() is true. For example, changed = 0b10000 can skip the body,
                    // while 0b10001 masks to 0b10001 and runs it.
                    composer.y()
                } else {
                    // The n_2.M() check guards both n_2.X here and n_2.W after the body, which
                    // keeps the two calls paired. Dropping one guard would leave an X without a W,
                    // or a W without an X.
                    if (n_2.M()) {
                        n_2.X(
                            -1566563166,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackFormKt.lambda-1.<anonymous> (FeedbackForm.kt:156)"
                        )
                    }
                    // The text comes from R.string.calmevo_feedback_vote. The other arguments stay
                    // fixed, so only the resource changes what is shown.
                    j2_2.b(
                        h_2.c(R.string.calmevo_feedback_vote, composer, 0),
                        null,
                        0L,
                        d2.t_2.d(16),
                        null,
                        b0_2.b.e(),
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0b11_0000_1100_0000_0000,
                        0,
                        0b1_1111_1111_1101_0110
                    )
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )

        /**
         * Takes no w0_2 argument, and its skip test uses the mask 0b1011 instead. For example,
         * changed = 0b10 masks to 0b10 and may skip, while 0b11 masks to 0b11 and always runs the
         * body.
         */
        internal val lambda_2: (l_2, Int) -> Unit = c_2.c(
            -1110039884,
            false,
            { composer: l_2, changed: Int ->
                if (changed and 0b1011 == 0b10 && composer.s()) {
                    // On this path composer.y() is the only call, and neither n_2.X nor n_2.W is
                    // reached.
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            -1110039884,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackFormKt.lambda-2.<anonymous> (FeedbackForm.kt:188)"
                        )
                    }
                    // Both callbacks ignore their input, so this instance shows FeedbackForm
                    // without reacting to a vote or to dismissal. The value 0b110110 is passed as
                    // its changed bits.
                    FeedbackForm(
                        { _: Float, _: String -> },
                        { },
                        composer,
                        0b110110
                    )
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )

        /**
         * Declared after lambda_2 because object properties initialize in source order. Reading
         * lambda_2 before its initializer ran would yield null.
         */
        internal val lambda_3: (l_2, Int) -> Unit = c_2.c(
            854341752,
            false,
            { composer: l_2, changed: Int ->
                if (changed and 0b1011 == 0b10 && composer.s()) {
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            854341752,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackFormKt.lambda-3.<anonymous> (FeedbackForm.kt:187)"
                        )
                    }
                    // Every argument except lambda_2 and the two trailing bit fields is null or
                    // zero, so the content drawn here comes from lambda_2.
                    s1_2.a(
                        null,
                        null,
                        0L,
                        0L,
                        null,
                        0f,
                        lambda_2,
                        composer,
                        0b1_1000_0000_0000_0000_0000,
                        0b11_1111
                    )
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )
    }

    /**
     * These three lambdas follow the same layout as FeedbackFormKt, but the text comes from
     * R.string.calmevo_feedback_close.
     */
    object FeedbackSentKt {

        /**
         * Follows the same key pattern as the form's lambda_1: -1027132024 is given to c_2.c and
         * again to n_2.X.
         */
        internal val lambda_1: (w0_2, l_2, Int) -> Unit = c_2.c(
            -1027132024,
            false,
            { it: w0_2, composer: l_2, changed: Int ->
                if (changed and 0b0101_0001 == 0b10000 && composer.s()) {
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            -1027132024,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackSentKt.lambda-1.<anonymous> (FeedbackSent.kt:80)"
                        )
                    }
                    j2_2.b(
                        h_2.c(R.string.calmevo_feedback_close, composer, 0),
                        null,
                        0L,
                        d2.t_2.d(16),
                        null,
                        b0_2.b.e(),
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        null,
                        composer,
                        0b11_0000_1100_0000_0000,
                        0,
                        0b1_1111_1111_1101_0110
                    )
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )

        /**
         * Wraps FeedbackSent with an empty callback and passes 0b110 as its changed bits. The
         * lambda_3 below reads this value, so it must be set first.
         */
        internal val lambda_2: (l_2, Int) -> Unit = c_2.c(
            -1704994292,
            false,
            { composer: l_2, changed: Int ->
                if (changed and 0b1011 == 0b10 && composer.s()) {
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            -1704994292,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackSentKt.lambda-2.<anonymous> (FeedbackSent.kt:94)"
                        )
                    }
                    FeedbackSent({ }, composer, 0b110)
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )

        /**
         * Its key 259387344 differs from every other key in this object, including the key of
         * lambda_2, which it nests.
         */
        internal val lambda_3: (l_2, Int) -> Unit = c_2.c(
            259387344,
            false,
            { composer: l_2, changed: Int ->
                if (changed and 0b1011 == 0b10 && composer.s()) {
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            259387344,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$FeedbackSentKt.lambda-3.<anonymous> (FeedbackSent.kt:93)"
                        )
                    }
                    // Passes lambda_2 as the only non-default content, in the same way as the form
                    // group's lambda_3.
                    s1_2.a(
                        null,
                        null,
                        0L,
                        0L,
                        null,
                        0f,
                        lambda_2,
                        composer,
                        0b1_1000_0000_0000_0000_0000,
                        0b11_1111
                    )
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )
    }

    /**
     * Holds one lambda for StarSlider. Unlike the other two groups, it has no wrapper that passes
     * it to s1_2.a.
     */
    object StarSliderKt {

        internal val lambda_1: (l_2, Int) -> Unit = c_2.c(
            1557347108,
            false,
            { composer: l_2, changed: Int ->
                if (changed and 0b1011 == 0b10 && composer.s()) {
                    composer.y()
                } else {
                    if (n_2.M()) {
                        n_2.X(
                            1557347108,
                            changed,
                            -1,
                            "com.calmevo.video_sdk.call.feedback.view.ComposableSingletons\$StarSliderKt.lambda-1.<anonymous> (StarSlider.kt:120)"
                        )
                    }
                    // Calls StarSlider with fixed inputs: 3.0f, a callback that discards its
                    // Float, 5, and a value from l0_2.i built from r0.h_2.J and d2.h_2.o(10). The
                    // bit fields 0b1101_1011_0110 and 0 follow.
                    StarSlider(
                        3.0f,
                        { _: Float -> },
                        5,
                        l0_2.i(
                            r0.h_2.J,
                            d2.h_2.o(10)
                        ),
                        composer,
                        0b1101_1011_0110,
                        0
                    )
                    // Closes the n_2.X call at the top of this body, under the same n_2.M() check.
                    if (n_2.M()) {
                        n_2.W()
                    }
                }
            }
        )
    }
}
