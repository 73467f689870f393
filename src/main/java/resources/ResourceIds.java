/*
 * Holds three fixed integer identifiers as shared constants.
 */
package resources;

public abstract class ResourceIds {
    public static final int FIRST_ID = 2131362195;
    public static final int SECOND_ID = 2131362632;
    public static final int THIRD_ID = 2131362775;
}
