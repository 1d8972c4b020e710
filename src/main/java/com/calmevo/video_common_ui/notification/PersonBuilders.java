/*
 * Supplies a static factory that returns a new Person.Builder, with no fields set, on each call.
 */
package com.calmevo.video_common_ui.notification;

import android.app.Person;

public abstract class PersonBuilders {

    public PersonBuilders() {
    }

    public static Person.Builder newPersonBuilder() {
        return new Person.Builder();
    }
}
