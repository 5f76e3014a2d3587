package app.emulator.core;

/** The layouts of R.layout. */
public final class Layouts {
    public static final int activity_remote_controller = R.layout.activity_remote_controller;
    public static final int dialog_select_server = R.layout.dialog_select_server;
    public static final int dialog_manually_set_server = R.layout.dialog_manually_set_server;
    public static final int dialog_select_port = R.layout.dialog_select_port;
}
