/*
 * Camera restriction whose usage flag is true unless another value is passed.
 */
package com.privator.communication_center.call_client

class CameraRestriction(override val usage: Boolean = true) : Contact.Restrictions.Restriction.Camera
