/*
 * Builds one SBApi from the credentials, domain and environment, and wraps it in the auth, config
 * and care clients, which all share it. Tokens and custom ids set here are written onto that
 * SBApi, so they apply to the requests of all three clients. Config and token strings are parsed
 * and written with the SBApi's own Json, so they round-trip in the same format.
 */
package com.evtavo.shared

import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.Tokens
import com.evtavo.shared.helpers.DatabaseDriverFactory
import com.evtavo.shared.network.SBApi
import com.evtavo.shared.network.SBApiAuth
import com.evtavo.shared.network.SBApiCare
import com.evtavo.shared.network.SBApiConfig
import io.ktor.client.engine.HttpClientEngine

/**
 * The shared module's entry: one backend client, its JSON and the local database.
 */
class SBShared(
    val customerId: String,
    applicationId: String,
    password: String,
    userAgent: () -> String,
    domain: String,
    env: SBApi.ApiEnv,
    engine: HttpClientEngine?,
    val cookieManager: CookieManager,
    val databaseDriverFactory: DatabaseDriverFactory
) {
    /**
     * Created first; the three clients below are built on it in declaration order.
     */
    private val api = SBApi(customerId, applicationId, password, userAgent, domain, env, engine)
    private val apiAuth = SBApiAuth(api)
    private val apiConfig = SBApiConfig(api)
    val apiCare = SBApiCare(api)

    fun getApiAuth(): SBApiAuth = apiAuth

    fun getApiConfig(): SBApiConfig = apiConfig

    fun parseConfig(config: String): MainConfig = api.json.decodeFromString(config)

    fun serializeConfig(config: MainConfig): String = api.json.encodeToString(MainConfig.serializer(), config)

    fun parseTokens(tokens: String): Tokens = api.json.decodeFromString(tokens)

    fun serializeTokens(tokens: Tokens): String = api.json.encodeToString(Tokens.serializer(), tokens)

    fun setTokens(tokens: List<String>?) {
        api.tokens = tokens
    }

    fun setCustomIds(customIds: List<String>) {
        api.customIds = customIds
    }
}
