/*
 * Declares an interface with no members that extends TypeBound, so every TypeLeaf is also a
 * TypeRoot.
 */
package typehierarchy

interface TypeLeaf : TypeBound
