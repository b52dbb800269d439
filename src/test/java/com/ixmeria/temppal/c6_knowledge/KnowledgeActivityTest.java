/*
 * Robolectric check that KnowledgeActivity starts and lays out a LinearLayout whose first child is
 * a text view reading Knowledge.
 */
package com.ixmeria.temppal.c6_knowledge;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The knowledge page opens with its title (nothing in the app opens it). */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeActivityTest {

    @Test
    public void opensTheKnowledgePage() {
        ActivityController<KnowledgeActivity> page = Robolectric.buildActivity(KnowledgeActivity.class).setup();
        ViewGroup content = page.get().findViewById(android.R.id.content);
        // The activity's own root view is the first child of the window's content frame, so the
        // LinearLayout is expected there, with the title text as its first child.
        assertEquals(LinearLayout.class, content.getChildAt(0).getClass());
        assertEquals("Knowledge", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
        page.pause().stop().destroy();
    }
}
