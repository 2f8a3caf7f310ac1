/*
 * Declares an interface with no members that sits next to TypeNode under TypeMember.
 */
package typehierarchy

interface TypeVariant : TypeMember
