/*
 * Immutable holder of thirteen settings named as password rules: six integer limits and
 * thresholds, six boolean switches and one string of common patterns, with no logic of its own.
 */
package com.evtavo.hdportal.models.mynetwork

data class Data(
    val pwd_max_repeat: Int,
    val pwd_inc_digits: Boolean,
    val pwd_inc_lowercase: Boolean,
    val pwd_inc_uppercase: Boolean,
    val pwd_inc_nonword: Boolean,
    val pwd_exclude_common_patterns: Boolean,
    val pwd_sequence_check: Boolean,
    val pwd_max_sequence: Int,
    val pwd_score_level_3: Int,
    val pwd_score_level_2: Int,
    val pwd_rqd_level: Int,
    val pwd_min_length: Int,
    val pwd_common_patterns: String
)
