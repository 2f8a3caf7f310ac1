/*
 * Gson shape of the issue list answer, with its issues under data.
 */
package com.evtavo.hdportal.models.mynetwork

data class NetworkIssueList(val data: List<NetworkIssue>)
