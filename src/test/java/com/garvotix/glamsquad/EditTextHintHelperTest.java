/*
 * Checks trySetHint on dialogs built on the Robolectric application. The hint must land only on
 * the first EditText found depth first. The call must return false when there is no dialog or no
 * EditText in the content.
 */
package com.garvotix.glamsquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTextHintHelperTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The dialog is built on the application context and is never shown, so setContentView alone
     * gives the helper the views it searches.
     */
    private Dialog dialogWith(View content)
    {
        Dialog dialog = new Dialog(app);
        dialog.setContentView(content);
        return dialog;
    }

    @Test
    public void hintGoesToTheFirstEditTextDepthFirst()
    {
        // The tree is layout holding a TextView, then nested holding first, then second. A
        // depth-first search reaches first inside nested before second, although second is a
        // direct child of the outer layout.
        LinearLayout layout = new LinearLayout(app);
        LinearLayout nested = new LinearLayout(app);
        EditText first = new EditText(app);
        EditText second = new EditText(app);
        layout.addView(new TextView(app));
        nested.addView(first);
        layout.addView(nested);
        layout.addView(second);

        assertTrue(EditTextHintHelper.trySetHint(dialogWith(layout), "Your name"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your name", String.valueOf(first.getHint()));
        // A null hint on second proves the search stops at the first match.
        assertNull(second.getHint());
    }

    @Test
    public void falseForNoDialogOrNoEditText()
    {
        assertFalse(EditTextHintHelper.trySetHint(null, "Your name"));
        assertFalse(EditTextHintHelper.trySetHint(dialogWith(new TextView(app)), "Your name"));
    }
}
