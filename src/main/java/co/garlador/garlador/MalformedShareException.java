/*
 * Checked exception that carries only a cause and no message of its own.
 */
package co.garlador.garlador;

class MalformedShareException extends Exception {
    MalformedShareException(Throwable cause) {
        super(cause);
    }
}
