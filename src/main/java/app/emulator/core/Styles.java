package app.emulator.core;

/** The styles of R.style. */
public final class Styles {
    public static final int DialogTheme = R.style.DialogTheme;
}
