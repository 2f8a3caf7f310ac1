/*
 * Declares a marker annotation with no parameters; it is retained at runtime so reflection can
 * find it on classes and type uses.
 */
package annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.TYPE)
public annotation class TypeUseQualifier
