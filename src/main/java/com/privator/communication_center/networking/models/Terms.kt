package com.privator.communication_center.networking.models

import kotlinx.serialization.Serializable

/**
 * The class with the requested informations about terms and its details
 *
 * @property user_data_treatment_consent The terms details for the user data treatment consent, if any
 */
@Serializable
class Terms(val user_data_treatment_consent: TermsDetails? = null) {

    /**
     * All four fields lack defaults, so decoding fails if title, body, agree or disagree is
     * missing.
     */
    @Serializable
    data class TermsDetails(val title: String, val body: String, val agree: String, val disagree: String)

}
