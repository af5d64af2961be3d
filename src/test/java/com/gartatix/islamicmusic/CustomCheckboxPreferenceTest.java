/*
 * Builds a CustomCheckboxPreference in a bare activity, binds a row for it and checks the row's
 * title text, its wrapping and its checkbox state.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundRowShowsLongTitleOnSeveralLinesBesideItsCheckBox() {
        // A plain Activity gives the context and theme that the preference inflates its row with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that does not fit on one line of a preference row");
        preference.setChecked(true);

        // As a preference screen's adapter makes and binds each row.
        View row = preference.getView(null, new FrameLayout(activity));

        TextView title = row.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // A single-line title would cut this long title to one line, so the row has to allow
        // wrapping.
        assertFalse(title.isSingleLine());
        View checkBox = row.findViewById(android.R.id.checkbox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        // This cast needs the checkbox view to be Checkable, and its state has to mirror
        // setChecked(true) above.
        assertTrue(((android.widget.Checkable) checkBox).isChecked());
    }
}
