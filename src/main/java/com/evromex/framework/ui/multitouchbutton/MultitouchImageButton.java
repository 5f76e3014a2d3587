/*
 * An image button whose presses come from its parent MultitouchLayer, which calls the stored
 * listener.
 */
package com.evromex.framework.ui.multitouchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import app.emulator.core.ui.touch.OnTouchEventListener;
import app.emulator.core.ui.touch.TouchButton;

/** A button that its MultitouchLayer presses and releases, one finger each. */
public class MultitouchImageButton extends ImageButton implements TouchButton {
    /**
     * Package-private so MultitouchLayer can call it; null means presses only change the pressed
     * state.
     */
    OnTouchEventListener listener;

    public MultitouchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMultitouchEventlistener(OnTouchEventListener listener) {
        this.listener = listener;
    }
}
