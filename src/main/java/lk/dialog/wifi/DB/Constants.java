package lk.dialog.wifi.DB;

/**
 * Constants for database entities
 */
public interface Constants
{
    /**
     * String values shared by database entities; compare them with equals.
     */
    public static final String CONSOLIDATED = "CONSOLIDATED";
    public static final String IMPORTED = "IMPORTED";
}
