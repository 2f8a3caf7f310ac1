/*
 * Posts a raw form-encoded feedback body to the care endpoint and reports whether the JSON reply
 * marks success.
 */
package com.evtavo.shared.network

import com.evtavo.shared.entity.FeedbackResponse
import com.evtavo.shared.entity.TokenLookup
import com.evtavo.shared.entity.lookupToken
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString

class SBApiCare(
    private val api: SBApi
) : SBApi.Base(api) {
    suspend fun submitFeedback(
        id: Long,
        payload: String?
    ): Boolean {
        // The path checksum is CRC32 over the payload wrapped in POST markers, and a null payload
        // is hashed as the text null.
        val checksum = api.util.crc32("POST:${payload}:POST")
        val response = api.httpClient.request(api.calcUrlCheckSum("care/2010-11-22/issues/check/$checksum/customer/${api.customerEnc}/auth/${api.tokens.lookupToken(TokenLookup.CARE)}")) {
            setBody(payload)
            contentType(ContentType.Application.FormUrlEncoded)
            method = HttpMethod.Post
        }.body<String>()
        // Only the exact string True counts as success; any other value returns false.
        return json.decodeFromString<FeedbackResponse>(response).success == "True"
    }
}
