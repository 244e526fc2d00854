/*
 * Unchecked exception type that only passes a message, a cause, or both to RuntimeException, so
 * callers need not declare it.
 */
package com.jalvedex.game.svg;

public class SVGParseException extends RuntimeException {

  public SVGParseException(String msg) {
    super(msg);
  }

  public SVGParseException(String msg, Throwable throwable) {
    super(msg, throwable);
  }

  public SVGParseException(Throwable throwable) {
    super(throwable);
  }

}
