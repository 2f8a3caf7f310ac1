/*
 * Declares an object with no members, so the program has exactly one shared instance.
 */
package singletons

object Singleton
