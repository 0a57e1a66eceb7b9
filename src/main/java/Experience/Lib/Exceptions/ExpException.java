/*
 * Checked exception that carries only a message text.
 */
package Experience.Lib.Exceptions;

public class ExpException extends Exception {
	public ExpException(String message) {
		super(message);
	}
}
