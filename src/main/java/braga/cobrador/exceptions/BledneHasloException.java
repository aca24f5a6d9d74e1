/*
 * Unchecked exception with no message or cause; its type alone signals.
 */
package braga.cobrador.exceptions;

public class BledneHasloException extends RuntimeException {

    public BledneHasloException() {
        super();
    }
}
