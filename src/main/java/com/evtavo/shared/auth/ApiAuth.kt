package com.evtavo.shared.auth

import io.ktor.util.decodeBase64String

class ApiAuth {

  data class AppSettings(
    val customerId: String,
    val applicationId: String,
    val protocol: String,
    val domain: String,
    val password: String,
    val apiPrefix: String
  )

  fun decodeApiKey(apiKey:String): AppSettings {
    // decoded key: base64 parts joined by ":" (customerId, applicationId, url, password); url is protocol://domain/apiPrefix
    var keys = mutableListOf<String>()
    apiKey.decodeBase64String().split(":").forEach { key -> keys.add(key.decodeBase64String()) }
    keys[2].split("://", "/").run {
      return AppSettings(keys[0], keys[1], this[0], this[1], keys[3], this[2])
    }
  }
}
