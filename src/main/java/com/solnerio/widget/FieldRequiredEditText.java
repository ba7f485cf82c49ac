/*
 * Edit text that counts as valid once it holds at least one character and marks an empty field
 * with a warning icon. The icon stays hidden while the field is focused and appears on losing
 * focus only when the field is empty.
 */
package com.solnerio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.wemail.R;

public class FieldRequiredEditText extends ValidationEditText {

    public FieldRequiredEditText(Context context) {
        super(context);
    }

    public FieldRequiredEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FieldRequiredEditText(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isInputValid() {
        return isFieldFilled();
    }

    @Override
    protected int getRightIconResId() {
        return R.drawable.ic_report_problem_24dp;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (!hasFocus) {
            setRightIconVisible(!isFieldFilled());
        } else {
            setRightIconVisible(false);
        }
    }

    @Override
    protected void onIconClicked() {

    }

    private boolean isFieldFilled() {
        // Any character counts, so whitespace alone passes.
        return getText().length() > 0;
    }
}
