package com.evtavo.shared

import xb.urlEncode

/**
 * Spaces come out as "%20" instead of "+", and '.', '*', '-' and '_' are percent-escaped as well.
 */
public fun String.encodeAddress(): String {
    return this.urlEncode()
        .replace("+", "%20")
        .replace(".", "%2E")
        .replace("*", "%2A")
        .replace("-", "%2D")
        .replace("_", "%5F")
}
