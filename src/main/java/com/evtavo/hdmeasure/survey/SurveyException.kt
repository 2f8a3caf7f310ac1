/*
 * Checked exception that wraps a message together with its causing exception.
 */
package com.evtavo.hdmeasure.survey

class SurveyException(msg: String, e: Exception) : Exception(msg, e)
