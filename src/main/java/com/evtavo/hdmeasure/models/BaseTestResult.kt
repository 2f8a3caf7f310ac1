/*
 * Sealed base giving every test result an error code, message and local and UTC timestamps, so a
 * when over its subclasses can be exhaustive.
 */
package com.evtavo.hdmeasure.models

sealed class BaseTestResult {
    abstract var error:Int?
    abstract var currentTimeMS: Long
    abstract var datetime: String
    abstract var datetimeUTC: String
    abstract var errorMsg: String?
}
