/*
 * Callback run once an animation finishes, as q3's flip does.
 */
package app.emulator.core.util;

/** Told when an animation has ended. */
public interface AnimationEndListener {
    void onEnd();
}
