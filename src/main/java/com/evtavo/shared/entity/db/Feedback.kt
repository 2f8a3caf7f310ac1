package com.evtavo.shared.entity.db

/**
 * A row of the feedback table: a form-encoded body waiting for upload (uploaded = 0) or sent (1).
 */
data class Feedback(
  val id: Long,
  val createdAt: String,
  val uploaded: Long,
  val body: String
)
