package state;

/**
 * Whether the question screen has been opened in this process.
 */
public final class AppState {
    public static boolean active = false;

    private AppState() {
    }
}
