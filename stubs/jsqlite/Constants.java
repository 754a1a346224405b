/*
 * Stand-in for jsqlite.Constants of the SpatiaLite Java binding (jsqlite): the open flags
 * Database.open takes.
 */
package jsqlite;

public class Constants {
    public static final int SQLITE_OPEN_READONLY = 1;
    public static final int SQLITE_OPEN_READWRITE = 2;
    public static final int SQLITE_OPEN_CREATE = 4;
}
