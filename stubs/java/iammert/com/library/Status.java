// Stand-in for StatusView's Status (com.github.iammert:StatusView, not served): the states the app sets.
package iammert.com.library;

public enum Status {
    LOADING, IDLE
}
