package com.calmevo.video_sdk.call.screen.viewmodel

import com.calmevo.video.Company
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

// This emits the values of the company id flow
internal suspend fun FlowCollector<Any>.emitCompanyId(company: Company) =
    emitAll(company.id)
