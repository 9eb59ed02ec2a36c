/*
 * Button subclass whose constructors all pass through Customize, so any setup placed there applies
 * however the view is created, in code or from a layout.
 */
package it.selbera.milanointaxi.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
        Customize();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        Customize();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Customize();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Customize();
    }

    private void Customize() {
    }

}
