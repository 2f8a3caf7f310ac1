/*
 * Declares an interface with no members that sits under TypeRoot; TypeLeaf extends it.
 */
package typehierarchy

interface TypeBound : TypeRoot
