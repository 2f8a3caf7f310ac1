/*
 * Posts a form-encoded session check for the customer and decodes the reply as a SessionCheck.
 * Payload fields fill the form body, while the session supplies the Authorization header and the
 * query parameters. Each null field is skipped, not sent empty.
 */
package com.evtavo.shared.network

import com.evtavo.shared.entity.Session
import com.evtavo.shared.entity.SessionCheck
import com.evtavo.shared.entity.SessionPayload
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters

class SBApiAuth(
    private val api: SBApi
) : SBApi.Base(api) {
    suspend fun getNewSession(
        session: Session?,
        payload: SessionPayload?,
        cookieValue: String?
    ): SessionCheck = api.httpClient.submitForm("auth/session_check/customer/${api.customerEnc}/", Parameters.build {
        payload?.apply {
            uuid?.let { append("uuid", it) }
            browserUuid?.let { append("browser_uuid", it) }
            enc?.let { append("enc", it) }
            timestamp?.let { append("timestamp", it.toString()) }
            action?.let { append("action", it) }
            scope?.let { append("scope", it) }
        }
    }) {
        headers {
            session?.apply {
                jwt?.let { append(HttpHeaders.Authorization, it) }
            }
            cookieValue?.let { append(HttpHeaders.Cookie, it) }
        }
        url {
            session?.apply {
                browserUuid?.let { parameters.append("browser_uuid", it) }
                // The query key uuid takes the session's userUuid, while the body key uuid comes
                // from the payload, so one request may carry two different uuid values.
                userUuid?.let { parameters.append("uuid", it) }
            }
        }
    }.body()
}
