/*
 * Unchecked exception pairing a failure raised while handling an error (the cause) with the
 * original exception; toString prints the original first.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

public class ExceptionHandlerException extends RuntimeException {

	private static final long serialVersionUID = 8854421582799503851L;
	private Throwable sourceException;
	
	public ExceptionHandlerException(Throwable source,Exception cause) {
		super(cause);
		sourceException = source;
	}
	
	@Override
	public String toString() {
		return sourceException.toString()
		+"\n"
		+super.toString();
	}
}
