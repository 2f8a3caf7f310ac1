package com.evtavo.shared.entity

/**
 * Where each service's token stands in the token list the tokens endpoint gives.
 */
enum class TokenLookup(val index: Int) {
    MAPS(0),
    CARE(4)
}

fun List<String>?.lookupToken(which: TokenLookup): String = this!![which.index]
