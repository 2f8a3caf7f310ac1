/*
 * Gives a name to the no-argument function type, so implementations can be called to get a T.
 */
package functional

interface Producer<T> : () -> T
