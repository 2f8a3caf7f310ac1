/*
 * Gives a name to the one-argument function type, so implementations can be called as functions
 * from P to R.
 */
package functional

interface MappingFunction<P, R> : (P) -> R
