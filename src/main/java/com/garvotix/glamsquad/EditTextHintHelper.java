/*
 * Sets a hint on the first EditText found under a dialog's content view, searching depth-first,
 * and reports whether one was found.
 */
package com.garvotix.glamsquad;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class EditTextHintHelper
{
    /**
     * Bound to the main looper, so setHint runs on the UI thread whatever thread calls trySetHint.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static boolean trySetHint(Dialog dialog, String hint)
    {
        if (dialog == null) return false;
        try
        {
            View dialogView = dialog.findViewById(android.R.id.content);
            if (dialogView instanceof ViewGroup)
            {
                return traverseSetHint((ViewGroup) dialogView, hint);
            }
        }
        catch (Exception e)
        {
        }
        // Reached when the content view is not a ViewGroup or the lookup throws; exceptions are
        // swallowed, so callers just see false.
        return false;
    }

    private static boolean traverseSetHint(ViewGroup view, String hint)
    {
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = view.getChildAt(i);
            if (child instanceof android.widget.EditText)
            {
                final android.widget.EditText editText = (android.widget.EditText) child;
                // Returns true once the update is queued, so the hint may not be visible yet when
                // the caller continues.
                mainThreadHandler.post(() -> editText.setHint(hint));
                return true;
            }
            else if (child instanceof ViewGroup)
            {
                if (traverseSetHint((ViewGroup) child, hint))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
