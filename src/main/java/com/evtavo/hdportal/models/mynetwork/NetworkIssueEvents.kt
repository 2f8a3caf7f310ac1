package com.evtavo.hdportal.models.mynetwork

/**
 * The replies to an issue, oldest first.
 */
data class NetworkIssueEvents(val messages: List<Message>) {
    data class Message(val message_data: MessageData)

    data class MessageData(val message: String, val timestamp: String)
}
