/*
 * A subclass of SBApi.Base with no methods of its own.
 */
package com.evtavo.shared.network

class SBApiCoverage(
    private val api: SBApi
) : SBApi.Base(api)
