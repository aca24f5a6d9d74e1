/*
 * Unchecked exception with no message or cause; its type alone signals.
 */
package braga.cobrador.exceptions;

public class AuthorizationException extends RuntimeException {

    public AuthorizationException() {
        super();
    }
}
