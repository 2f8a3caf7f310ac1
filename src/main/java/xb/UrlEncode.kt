package xb

import java.net.URLEncoder

/**
 * Form-style URL encoding: spaces become "+", and '.', '*', '-' and '_' are kept.
 */
fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
