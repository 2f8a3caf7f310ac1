/*
 * A public interface with no methods; implementing it only marks a type.
 */
package executor;

public interface Marker {
}
