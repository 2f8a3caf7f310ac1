/*
 * Declares an interface with no members that marks TypeNode as a kind of TypeMember.
 */
package typehierarchy

interface TypeNode : TypeMember
