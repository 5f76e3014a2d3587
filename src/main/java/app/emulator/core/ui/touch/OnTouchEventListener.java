/*
 * Receives a button's press and release from the multitouch layer.
 */
package app.emulator.core.ui.touch;

public interface OnTouchEventListener {
    void onPress(TouchButton button);

    void onRelease(TouchButton button);
}
