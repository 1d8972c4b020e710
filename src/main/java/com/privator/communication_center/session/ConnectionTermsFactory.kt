/*
 * Builds the consent terms a connection must have agreed to, always under the fixed name
 * "user_data_treatment_consent", with the given title, body and button texts.
 */
package com.privator.communication_center.session

import com.calmevo.video_networking.connector.Connector

/**
 * Each text goes into the terms unchanged, without checks or trimming.
 */
fun createConnectionTerms(
    titleFieldText: String,
    bodyFieldText: String,
    agreeButtonText: String,
    disagreeButtonText: String,
) : Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms {
    return Connector.State.Connecting.TermsAgreementRequired.ConnectionTerms(
        name = "user_data_treatment_consent",
        titleFieldText = titleFieldText,
        bodyFieldText = bodyFieldText,
        agreeButtonText = agreeButtonText,
        disagreeButtonText = disagreeButtonText
    )
}
