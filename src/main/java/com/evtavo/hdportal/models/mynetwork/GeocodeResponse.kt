/*
 * Gson shape of the geocode answer: matches, each with an id and a point.
 */
package com.evtavo.hdportal.models.mynetwork

data class GeocodeResponse(val search_results: List<SearchResult>) {
    data class SearchResult(val id: String, val point: NetworkIssue.Point)
}
