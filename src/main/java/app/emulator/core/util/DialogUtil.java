/*
 * Static helper that callers can use on a dialog that may already be gone.
 */
package app.emulator.core.util;

import android.app.Dialog;

public final class DialogUtil {
    /** Dismisses the dialog, if any; a dismiss that fails (its window already gone) is ignored. */
    public static void dismiss(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }
}
