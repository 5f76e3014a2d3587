/*
 * Loads the app's font from assets and runs a 400 ms flip that turns a view about the screen's
 * centre while scaling it. The flip last started is kept in the one shared instance, so b().k()
 * can jump it to its end, which also fires its end listener.
 */
package b.d.b.b.i.b;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import app.emulator.core.util.AnimationEndListener;

/** The app's font and the 3D flip that screens enter and leave with. */
public class q3 {
    private static final q3 shared = new q3();
    private Animator last;

    /**
     * Creates a new Typeface from font.ttf on every call; nothing is cached.
     */
    public static Typeface a(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "font.ttf");
    }

    /** Turns view about the screen's vertical axis, from `from` to `to` degrees, going away in depth if reverse. */
    public static void a(final float from, final float to, final boolean reverse, final View view,
                         WindowManager wm, final AnimationEndListener listener) {
        DisplayMetrics screen = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(screen);
        // Pivot values are in the view's own pixels, so using the screen size centres the turn
        // only for a view that fills the screen.
        view.setPivotX(screen.widthPixels / 2f);
        view.setPivotY(screen.heightPixels / 2f);
        view.setCameraDistance(8 * screen.widthPixels);
        ValueAnimator flip = ValueAnimator.ofFloat(0, 1);
        flip.setDuration(400);
        flip.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                // Scale runs 0.7 to 1 normally and 1 to 0.7 when reverse; for example from 90 to 0
                // at t 0.5 gives 45 degrees and scale 0.85.
                float scale = 1 - 0.3f * (reverse ? t : 1 - t);
                view.setRotationY(from + (to - from) * t);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        flip.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onEnd();
                }
            }
        });
        shared.last = flip;
        flip.start();
    }

    public static q3 b() {
        return shared;
    }

    /** Ends the flip started last at once, if it still runs. */
    public void k() {
        if (last != null && last.isStarted()) {
            last.end();
        }
    }
}
