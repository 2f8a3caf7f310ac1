/*
 * A Kotlin interface with no members; implementing it only marks a type.
 */
package typehierarchy

interface TypeRoot
