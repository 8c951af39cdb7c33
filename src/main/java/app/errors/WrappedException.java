/*
 * A checked exception that carries a message together with an underlying exception as its cause.
 */
package app.errors;

public final class WrappedException extends Exception {
  public WrappedException(final String message, final Exception exception) {
    super(message, exception);
  }
}
