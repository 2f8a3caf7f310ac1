/*
 * Scores a password from 0 to 100 against PasswordRules and sorts the score into WEAK, GOOD or
 * STRONG. getRating builds the score in a fixed order. It starts with points per character, then
 * takes penalties for repeated characters and for runs of consecutive letters or digits, then cuts
 * 10% per missing character type, compounding, then clamps and floors the result. A password whose
 * shape, built by toPatternString, is one of commonPatterns is then capped below the level-2 score
 * and marked WEAK.
 */
package com.evtavo.hdportal.helpers

import com.evtavo.hdportal.models.mynetwork.PasswordRules
import kotlin.math.floor
import kotlin.math.min

class PasswordHelper {
    /**
     * Each entry is a whole shape in the letters toPatternString produces, and a match needs the
     * full shape, not a prefix.
     */
    private var commonPatterns: List<String> = "ullllldd ulllllldd ullldddd llllllld ullllllldd ulllllld ullllldddd ulllldddd lllllldd ullllllld ullllddd ulldddds llllllll ulllllddd llllllldd llsddlddl lllllllld ullllldds ulllllldddd ulllllllldd ulllllds ulllllllld ullllldddds lllllllll lllllllldd ullllllddd lllllddd ullldddds ullllllldddd ulllllsdd uuuuuudl lllldddd ddulllllll ullsdddd ulllldds ullllllds ddullllll llllsddd llllllllld llllldddd llllllllll llllllddd ullllllllldd ullllllllld ddddddul ulllllllddd ulllllldds uuuuuuds uudllldddu ullllsdd ulllllsd lllsdddd lllllldddd ullllllldds ddulllll ulllllllds ullllddds ulllldddds ulllsdddd ullllsddd ulllllldddds ulllddds llllsdddd llllllsdd lllllldds ddddulll dddddddd ullllllsd uldddddd llllllsd udllllllld lllllllllll lllllllllld llllldds llllddds ulllllllldddd uuuuuuuu ulllsddd ullllllsdd ulllllddds lllllsdd ullllsdddd ulllddddd ulldddddd ullddddd llllllllldd llllllldds lllllllddd llllllds llldddds uuullldddd ulllllsddd ulllllllsd llllllllsd llllllldddd ulllllsdddd lllllllds lllldddds ddddullll uudllldddd".split(" ")
    private val TAG = "PasswordHelper"

    enum class Level {
        WEAK,
        GOOD,
        STRONG
    }

    data class PassResponse(
            val score: Int,
            val level: Level,
            val reason: String?
    )

    private fun levelForScore(score: Int) : Level {
        return when {
            // These thresholds are fixed and do not come from the rules: 80 and up is STRONG, 60
            // to 79 is GOOD, and below 60 is WEAK.
            score >= 80 -> Level.STRONG
            score >= 60 -> Level.GOOD
            else -> Level.WEAK
        }
    }

    /**
     * Maps each character to its class, so 'Ab1!' becomes 'ulds'. Letters outside ASCII count as
     * s.
     */
    private fun toPatternString(password: String) : String {
        val patternBuilder = StringBuilder()
        for (ch in password.toCharArray()) {
            when {
                ch in 'a'..'z' -> { patternBuilder.append('l')}
                ch in 'A'..'Z' -> { patternBuilder.append('u')}
                ch in '0'..'9' -> { patternBuilder.append('d')}
                else -> { patternBuilder.append('s')}
            }
        }
        return patternBuilder.toString()
    }

    fun getRating(password: String?, rules: PasswordRules) : PassResponse {
        // A null password scores 0 and WEAK without consulting the rules.
        if (password == null) {
            return PassResponse(0, Level.WEAK, null)
        }

        // Base size score
        val maxPoints = 100F
        // A required level of 2 uses the level-2 score, and any other value uses the level-3
        // score.
        val minLevelScore = if (rules.data.pwd_rqd_level == 2)
            rules.data.pwd_score_level_2 else
            rules.data.pwd_score_level_3

        // Points awarded per character
        val scorePerChar = (minLevelScore - 1F) / (rules.data.pwd_min_length - 1.0F)
        // Each character is worth minLevelScore - 1 spread over min length - 1. With a level score
        // of 80 and minimum length 9 that is 79 / 8 = 9.875, so 8 characters give 79 and 9 give
        // 88.875 before penalties, capped at 100.
        var score = min(scorePerChar * password.length, maxPoints)
        println("Size score $score")


        // Each extra occurrence of a character costs o times this amount, but never more than one
        // character's worth. With scorePerChar 10 and pwd_max_repeat 2, a character seen three
        // times costs 5 + 10 = 15.
        val maxRepeatPenalty = scorePerChar / rules.data.pwd_max_repeat

        val charMap = HashMap<String, Int>()
        for (c in password) {
            val key = c.toString()
            var count = 1
            if (charMap.containsKey(key)) {
                count += charMap[key]!!
            }
            charMap[key] = count
        }
        var repeatingPenalty = 0F
        for (key in charMap.keys) {
            val occurrences = charMap[key]!!
            if (occurrences > 1) {
                for (o in 1 until occurrences) {
                    val penalty = min(o * maxRepeatPenalty, scorePerChar)
                    score -= penalty
                    repeatingPenalty += penalty
                }
            }
        }
        println("Repeat penalty $repeatingPenalty")

        if (rules.data.pwd_sequence_check) {
            // Check for sequences - abc, 123, etc
            val maxSequencePenalty = scorePerChar / rules.data.pwd_max_sequence
            // The sequence alphabet is a to z then 0 to 9, 36 entries. Uppercase letters break a
            // run, and z followed by 0 counts as consecutive.
            val abcString = ('a' .. 'z').toMutableList()
            abcString.addAll(('0' .. '9').toList())
            val sequenceList = ArrayList<Int>()
            var lastSequence = 1
            // Each character extends the current run when the next character is its successor in
            // the alphabet, and otherwise closes it. For 'abc1' the runs recorded are 3, then 1.
            for (i in password.indices) {
                val prevChar = password[i]
                if (!abcString.contains(prevChar)) {
                    sequenceList.add(lastSequence)
                    lastSequence = 1
                } else if (i < password.length - 1){
                    val nextChar = password[i+1]
                    val nextIndex = abcString.indexOf(prevChar) + 1
                    if (nextIndex >= abcString.size) {
                        sequenceList.add(lastSequence)
                        lastSequence = 1
                    } else if (abcString[nextIndex] == nextChar) {
                        // Increase sequence
                        lastSequence += 1
                    } else {
                        sequenceList.add(lastSequence)
                        lastSequence = 1
                    }
                } else {
                    sequenceList.add(lastSequence)
                    lastSequence = 1
                }
            }
            if (lastSequence > 1) {
                sequenceList.add(lastSequence)
            }
            // A run of length n is charged for positions 1 to n - 1 on the same rising scale as
            // repeats, so runs of 1 cost nothing.
            for (prevLength in sequenceList) {
                var penalty = 0F
                for (o in 1 until prevLength) {
                    val scorePenalty = min(o * maxSequencePenalty, scorePerChar)
                    penalty += scorePenalty
                    score -= scorePenalty
                }
                println("Sequence penalty $penalty")
            }
        }

        // 10% penalty for each missing required character type
        var varietyPenalty = 0F
        // Each cut is 10% of the score left so far, so two missing types take 100 to 90, then 81.
        // \W matches anything outside letters, digits and underscore, so an underscore does not
        // meet the non-word rule.
        if (rules.data.pwd_inc_digits && !password.contains("\\d".toRegex())) {
            varietyPenalty += score * 0.1F
            score -= score * 0.1F
        }
        if (rules.data.pwd_inc_lowercase && !password.contains("[a-z]".toRegex())) {
            varietyPenalty += score * 0.1F
            score -= score * 0.1F
        }
        if (rules.data.pwd_inc_uppercase && !password.contains("[A-Z]".toRegex())) {
            varietyPenalty += score * 0.1F
            score -= score * 0.1F
        }
        if (rules.data.pwd_inc_nonword && !password.contains("\\W".toRegex())) {
            varietyPenalty += score * 0.1F
            score -= score * 0.1F
        }
        println("Variation penalty $varietyPenalty")

        if (score > maxPoints) {
            score = maxPoints
        }
        if (score < 0) {
            score = 0F
        }

        val finalScore = floor(score).toInt()
        // The cap applies to the floored score, and the level is WEAK whatever the capped value
        // is.
        if (rules.data.pwd_exclude_common_patterns && commonPatterns.contains(toPatternString(password))) {
            return PassResponse(
                    min(rules.data.pwd_score_level_2 - 1, finalScore),
                    Level.WEAK,
                    null
            )
        }

        return PassResponse(
                finalScore,
                levelForScore(finalScore),
                null
        )
    }
}
