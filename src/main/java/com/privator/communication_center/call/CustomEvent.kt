package com.privator.communication_center.call

/**
 * Event Data Model; Represent a data model of event and its data.
 */
open class CustomEvent(

    /**
     * the name of the event
     */
    var eventName: String,

    /**
     * data of the event
     */
    var data: Any?
) {

    /**
     * Equality and hash use the mutable eventName and data. Changing either while the event is in
     * a hash set or is a map key breaks lookups.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomEvent) return false

        if (eventName != other.eventName) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventName.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        return result
    }


    override fun toString() = "CustomEvent(eventName='$eventName', data=$data)"
}
