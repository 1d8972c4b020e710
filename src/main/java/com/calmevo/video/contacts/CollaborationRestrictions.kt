package com.calmevo.video.contacts

import com.calmevo.video.Contact
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each instance starts with camera usage restricted (usage true) until the contact overwrites it.
 */
class CollaborationRestrictions(
    override val camera: MutableStateFlow<Contact.Restrictions.Restriction.Camera> =
        MutableStateFlow(CollaborationCameraRestriction())
) : Contact.Restrictions
