/*
 * Holds optional text labels for time units in singular and plural forms, plus delimiter and
 * nodiff, which kotlinx.serialization can encode and decode.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

/**
 * Every field except years defaults to null and may be left out of the input; years has no
 * default, so decoding fails when it is missing.
 */
@Serializable
data class ReadableRangeLocs(
    val day: String? = null,
    val days: String? = null,
    val delimiter: String? = null,
    val hour: String? = null,
    val hours: String? = null,
    val minute: String? = null,
    val minutes: String? = null,
    val month: String? = null,
    val months: String? = null,
    val nodiff: String? = null,
    val second: String? = null,
    val seconds: String? = null,
    val year: String? = null,
    val years: String
)
