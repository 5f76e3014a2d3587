/*
 * Holds one app-wide host in the static instance field and at most one pending action on it; a
 * PendingAction is posted to its Handler as soon as it is built, and cancel takes it off that
 * queue again.
 */
package app.emulator.core.remote.link;

import android.os.Handler;

/** Stand-in for the emulator side's host of the whole app, not built here: the running host and its delayed action. */
public class ControllerHost {
    public static ControllerHost instance;
    public PendingAction pendingAction;

    public static class PendingAction {
        private final Handler handler;
        private final Runnable action;

        public PendingAction(Handler handler, Runnable action, long delayMillis) {
            this.handler = handler;
            this.action = action;
            handler.postDelayed(action, delayMillis);
        }

        /** Stops the action from running, if it has not run yet. */
        public static void cancel(PendingAction pending) {
            pending.handler.removeCallbacks(pending.action);
        }
    }
}
