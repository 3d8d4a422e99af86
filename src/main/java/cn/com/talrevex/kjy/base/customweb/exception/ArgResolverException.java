/*
 * Unchecked exception that carries a message, a cause, or both; each constructor passes its
 * arguments straight to RuntimeException.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

public class ArgResolverException  extends RuntimeException {

    private static final long serialVersionUID = -8194536428308055446L;

    public ArgResolverException(String message) {
        super(message);
    }

    public ArgResolverException(String message,
            Throwable cause) {
        super(message, cause);
    }

    public ArgResolverException(Throwable cause) {
        super(cause);
    }
}
