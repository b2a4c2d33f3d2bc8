/*
 * Prints the screen depth-first from the content frame: each view's class, with its text and hint
 * if it is a TextView, indented two more spaces per level.
 */
package com.mivifen.panelxpress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (README): the phone's part under Robolectric, not a test. Opens the manifest's launcher
 *  activity as a launcher does and prints the screen that shows. Run: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line then fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Activity shown = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
        print(shown.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // EditText is a TextView, so a field prints both its text and its hint. For example, a
        // TextView reading A with no hint prints as TextView "A".
        String text = !(view instanceof TextView) ? "" : " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() == null ? "" : " hint \"" + ((TextView) view).getHint() + "\"");
        System.out.println(indent + view.getClass().getSimpleName() + text);
        // Only ViewGroups are descended into. Each child gets two more spaces of indent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
