package com.calmevo.video_utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class CachedTest {

    /** Issue 20: a value set to null is made again on the next read, as ConferenceInputs' USB connector is after destroy. */
    @Test
    fun aValueSetToNullIsMadeAgainOnTheNextRead() {
        var made = 0
        val cache = cached<Int?> { ++made }
        assertEquals(1, cache.value)
        cache.value = null
        assertFalse(cache.isCached)
        assertEquals(2, cache.value)
    }
}
