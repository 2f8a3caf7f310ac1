/*
 * Declares an interface with no members that links the typeparams package to TypeRef in the type
 * hierarchy.
 */
package typeparams

import typehierarchy.TypeRef

interface ExtendedParameter : TypeRef
