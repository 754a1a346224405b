/*
 * Stand-in for jsqlite.Exception of the SpatiaLite Java binding (jsqlite): the checked exception
 * every database call throws.
 */
package jsqlite;

public class Exception extends java.lang.Exception {
    public Exception(String message) {
        super(message);
    }
}
