/*
 * Percent-encodes a string in UTF-8 and also escapes spaces, dots, asterisks, hyphens and
 * underscores as hex codes.
 */
package com.evtavo.shared

import java.net.URLEncoder

public fun String.encodeAddress(): String {
    return URLEncoder.encode(this, "UTF-8")
        .replace("+", "%20")
        .replace(".", "%2E")
        .replace("*", "%2A")
        .replace("-", "%2D")
        .replace("_", "%5F")
}
