package com.evtavo.hdportal.models.mynetwork

/** The counts of the portal summary's issues card. */
data class MnSummary(val kmp_num_active: Int, val kmp_num_disabled: Int, val ni_num_all: Int)

/** The answer to saving the account settings. */
data class SaveSettingsResponse(val success: Boolean, val error: String?)

/** The answer to a keep-me-posted request. */
data class KmpResponse(val isSuccess: Boolean)

/** The answer to adding an alert place; errno tells why it failed. */
data class AddPwpResponse(val success: Boolean, val errno: Int)
