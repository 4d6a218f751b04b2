/*
 * Declares an empty class with no fields or methods.
 */
package lk.dialog.wifi.Data;

public class IpassNwDb {
}
