/*
 * Gson shape of the password rules answer, with its rules under data.
 */
package com.evtavo.hdportal.models.mynetwork

data class PasswordRules(val data: Data)
