package com.solrator.identityGuard.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * One part of a split number field (serial number, activation code). AddIdentity moves the focus
 * forward when a part is full and back when delete is pressed in an empty part; on gaining the
 * focus the cursor goes to the end of the text, so typing and deleting continue from there.
 */
public class FocusEditText extends EditText
{
    // This constructor is used when the class is built from an XML resource.
    public FocusEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            setSelection(getText().length());
    }
}
