// Stand-in for the error-reporter library's ExceptionReporter (not served by any registry): the code
// only passes it around as a type.
package de.quist.app.errorreporter;

/**
 * Empty here, with none of the library's methods.
 */
public class ExceptionReporter {
}
