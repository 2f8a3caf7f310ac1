/*
 * Declares an interface with no members that makes the imported CustomTypeParameter available
 * under this package.
 */
package typeparams

import kotlin.reflect.jvm.internal.impl.types.CustomTypeParameter

interface CustomParameter : CustomTypeParameter
