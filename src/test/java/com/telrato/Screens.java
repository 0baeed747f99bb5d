package com.telrato;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import util.TimeUtil;

/**
 * What the screen tests share: typing, tapping, the last message shown and the code on screen.
 */
public final class Screens {

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The view shows the code of the current cycle, or of the one a moment ago, as "123 456".
     */
    public static void assertCode(Activity activity, int id, String key, String cycleTime) throws Exception {
        long now = System.currentTimeMillis();
        String shown = text(activity, id);
        assertTrue(shown, Arrays.asList(spaced(TimeUtil.generateCode(key, cycleTime, now)),
                spaced(TimeUtil.generateCode(key, cycleTime, now - 2000))).contains(shown));
    }

    private static String spaced(String code) {
        return code.substring(0, 3) + " " + code.substring(3);
    }
}
