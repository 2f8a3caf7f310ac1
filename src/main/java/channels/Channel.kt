/*
 * Declares a channel interface and a nested child channel interface, both extending BaseChannel
 * and adding no members.
 */
package channels

interface Channel : BaseChannel {

    interface ChildChannel : BaseChannel
}
