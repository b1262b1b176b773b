package inf.compilers;

/**
 * Thrown when an object cannot be expressed in a syntax, or what was read cannot be expressed in
 * the internal representation.
 */
public class ExpressivenessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressivenessException(String message) {
		super(message);
	}
}
