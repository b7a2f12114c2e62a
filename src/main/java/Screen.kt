/**
 * Sealed set of screens the root UI can navigate between.
 */
public sealed class Screen {
    public object Launcher : Screen()

    public object Resources : Screen()
}
