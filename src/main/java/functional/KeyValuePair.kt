/*
 * Declares an empty generic interface with a key type parameter K and a value type parameter V.
 */
package functional

interface KeyValuePair<K, V>
