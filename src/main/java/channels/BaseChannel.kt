/*
 * An empty interface that declares no members, so implementing it adds nothing.
 */
package channels

interface BaseChannel
