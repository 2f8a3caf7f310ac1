/*
 * Fetches the token list and the maps config, and stores each result on the shared api object as
 * well as returning it.
 */
package com.evtavo.shared.network

import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.TokenLookup
import com.evtavo.shared.entity.Tokens
import com.evtavo.shared.entity.lookupToken
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod

class SBApiConfig(
    private val api: SBApi
) : SBApi.Base(api) {
    suspend fun getConfig(tokens: List<String>?): MainConfig {
        // The MAPS token is looked up in the tokens argument, not in the api.tokens list that
        // getTokens sets.
        api.config = api.httpClient.request(api.calcUrlCheckSum("maps/2010-11-22/config/customer/${api.customerEnc}/auth/${tokens.lookupToken(TokenLookup.MAPS)}")) {
            method = HttpMethod.Get
        }.body()
        return api.config
    }

    suspend fun getTokens(): Tokens {
        val tokens = api.httpClient.request("maps/2010-11-22/tokens/customer/${api.customerEnc}"){
            method = HttpMethod.Get
        }.body<Tokens>()
        api.tokens = tokens.tokens
        return tokens
    }
}
