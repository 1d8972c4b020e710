/*
 * Camera restriction value carrying a usage flag, defaulting to true.
 */
package com.calmevo.video.contacts

import com.calmevo.video.Contact

data class CollaborationCameraRestriction(override val usage: Boolean = true) :
    Contact.Restrictions.Restriction.Camera
