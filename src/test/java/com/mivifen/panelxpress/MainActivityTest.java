/*
 * Tests the login screen. Entering a panel name and pressing the button starts PanelActivity with
 * that name, plus any purchase id from the launching intent, and then finishes. An empty name
 * shows a toast and stays on the screen. A saved name skips the form entirely. The launch and
 * login helpers are reused by PanelActivityTest.
 */
package com.mivifen.panelxpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the whole start-up lifecycle, so anything onCreate does, such as redirecting a
     * saved name, has already happened when this returns.
     */
    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the next activity started, or null when the click started none; the empty-name test
     * relies on that null. It assumes the button is the second child of the field's parent, so
     * reordering the layout breaks it.
     */
    static Intent login(MainActivity main, String name) {
        EditText field = main.findViewById(R.id.virtualname);
        field.setText(name);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();    // the button "Entrar"
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void loginOpensPanelWithNameAndPurchase() {
        // The "compraid" extra mimics a notification tap that launched the screen.
        MainActivity main = launch(new Intent().putExtra("compraid", "77"));
        Intent panel = login(main, "acme");
        assertEquals(PanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("acme", panel.getStringExtra("virtualname"));
        assertEquals("77", panel.getStringExtra("compraid"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyNameShowsToastAndStays() {
        MainActivity main = launch(new Intent());
        assertNull(login(main, ""));
        assertEquals("Debe rellenar la casilla con el nombre del panel", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void savedNameGoesStraightToPanel() {
        // commit() writes at once, so the name is in place before onCreate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE)
                .edit().putString("virtualname", "acme").commit();
        MainActivity main = launch(new Intent());
        Intent panel = shadowOf(main).getNextStartedActivity();
        assertEquals(PanelActivity.class.getName(), panel.getComponent().getClassName());
        assertEquals("acme", panel.getStringExtra("virtualname"));
        assertTrue(main.isFinishing());
    }
}
