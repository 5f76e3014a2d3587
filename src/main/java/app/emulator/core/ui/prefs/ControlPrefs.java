/*
 * Reads the vibration length from the default shared preferences, giving 30 ms when none is
 * stored.
 */
package app.emulator.core.ui.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ControlPrefs {
    /** How long a button press vibrates, in milliseconds; 0 turns it off. */
    public static int getVibrationDuration(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("vibration_duration", 30);
    }
}
