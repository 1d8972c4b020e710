/*
 * Default Contact.Restrictions that holds its camera restriction in a MutableStateFlow seeded with
 * CameraRestriction().
 */
package com.privator.communication_center.call_client

import kotlinx.coroutines.flow.MutableStateFlow

class ContactRestrictions(
        cameraRestriction: CameraRestriction = CameraRestriction()
) : Contact.Restrictions {

    /**
     * The mutable type lets holders of this class replace the restriction, while the interface
     * exposes only a StateFlow.
     */
    override val camera: MutableStateFlow<Contact.Restrictions.Restriction.Camera> = MutableStateFlow(cameraRestriction)
}
