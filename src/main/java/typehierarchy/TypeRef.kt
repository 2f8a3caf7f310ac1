/*
 * Declares an interface with no members under TypeBase; ExtendedParameter in typeparams builds on
 * it.
 */
package typehierarchy

interface TypeRef : TypeBase
