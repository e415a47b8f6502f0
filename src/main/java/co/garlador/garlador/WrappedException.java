/*
 * Unchecked, so it can carry a checked exception through methods that cannot declare it.
 */
package co.garlador.garlador;

/**
 * Wraps an exception thrown by a caller's callback or filter.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super(cause);
    }
}
