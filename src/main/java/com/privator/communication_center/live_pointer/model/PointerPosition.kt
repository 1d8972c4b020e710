/*
 * Pointer position as percentages of video width and height.
 */
package com.privator.communication_center.live_pointer.model

data class PointerPosition(val horizontalPercent: Float, val verticalPercent: Float)
