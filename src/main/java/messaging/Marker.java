/*
 * A public interface with no methods; implementing it only marks a type.
 */
package messaging;

public interface Marker {
}
