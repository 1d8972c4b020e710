/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.calmevo.video.conference.internal;

public abstract class BaseConferenceComponent {
}
