/*
 * Lets listeners tell buttons apart; views satisfy getId through View.
 */
package app.emulator.core.ui.touch;

/** A button that a multitouch layer presses and releases. */
public interface TouchButton {
    int getId();
}
