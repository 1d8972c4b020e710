/*
 * Exposes company id, name and theme as shared flows that replay the last emitted value to each
 * new collector.
 */
package com.calmevo.video.company

import com.calmevo.video.Company
import kotlinx.coroutines.flow.MutableSharedFlow

internal class CollaborationCompany : Company {

    override val id = MutableSharedFlow<String>(replay = 1)

    override val name = MutableSharedFlow<String?>(replay = 1)

    override val theme = MutableSharedFlow<Company.Theme>(replay = 1)
}
