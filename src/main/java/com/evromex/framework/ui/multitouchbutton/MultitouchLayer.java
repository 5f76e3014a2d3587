/*
 * Tracks every finger itself and maps it to at most one child button, calling each button's
 * listener on press and release and vibrating on press. init() must run after the children exist
 * to collect the buttons; each later event updates the held map from pointer id to button.
 */
package com.evromex.framework.ui.multitouchbutton;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;

import java.util.ArrayList;

/** Takes every touch on itself: each finger presses the button under it, until it slides off, lifts or is cancelled. */
public class MultitouchLayer extends GridLayout {
    private final ArrayList<MultitouchImageButton> buttons = new ArrayList<MultitouchImageButton>();
    private final SparseArray<MultitouchImageButton> held = new SparseArray<MultitouchImageButton>();
    private final Rect rect = new Rect();
    private int vibrationDuration;

    public MultitouchLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call appends the direct MultitouchImageButton children, so a second call would list
     * them twice; nested buttons are not found.
     */
    public void init() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MultitouchImageButton) {
                buttons.add((MultitouchImageButton) child);
            }
        }
    }

    public void setVibrationDuration(int milliseconds) {
        vibrationDuration = milliseconds;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every event here keeps children from handling touches; their pressed state is set
        // only by press and release.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            // Walks backwards because release removes entries and shifts later indexes.
            for (int i = held.size() - 1; i >= 0; i--) {
                release(held.keyAt(i));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Only the finger that lifted is released; the others stay held.
            release(event.getPointerId(event.getActionIndex()));
        } else {
            for (int i = 0; i < event.getPointerCount(); i++) {
                int pointer = event.getPointerId(i);
                MultitouchImageButton button = buttonAt(event.getX(i), event.getY(i));
                // Down, pointer-down and move all re-check every finger; a finger sliding from A
                // onto Up releases A before pressing Up, and one moved off every button just
                // releases.
                if (button != held.get(pointer)) {
                    release(pointer);
                    if (button != null) {
                        press(pointer, button);
                    }
                }
            }
        }
        return true;
    }

    private MultitouchImageButton buttonAt(float x, float y) {
        for (MultitouchImageButton button : buttons) {
            button.getHitRect(rect);
            // Hit rects are in this layout's coordinates, as the event's are; hidden buttons are
            // skipped and the first in child order wins.
            if (button.getVisibility() == VISIBLE && rect.contains((int) x, (int) y)) {
                return button;
            }
        }
        return null;
    }

    private void press(int pointer, MultitouchImageButton button) {
        held.put(pointer, button);
        button.setPressed(true);
        if (button.listener != null) {
            button.listener.onPress(button);
        }
        if (vibrationDuration > 0) {
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationDuration);
        }
    }

    private void release(int pointer) {
        MultitouchImageButton button = held.get(pointer);
        if (button == null) {
            return;
        }
        held.remove(pointer);
        button.setPressed(false);
        if (button.listener != null) {
            button.listener.onRelease(button);
        }
    }
}
