/*
 * Checks how MainActivity routes activity results to listeners by request code, and how
 * IntegersRegistry hands out and takes back codes.
 */
package com.evsalia.wild;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evsalia.wild.utils.IntegersRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultsTest {

    @Test
    public void resultsReachTheListenersOfTheirRequestCode() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int code = a.getRequestCodesRegistry().obtain().getId();
        int other = a.getRequestCodesRegistry().obtain().getId();
        // Codes start at 1 << 16 = 65536 and follow one another.
        assertEquals(List.of(65536, 65537), List.of(code, other));
        List<String> calls = new ArrayList<>();
        WildActivity.OnActivityResultListener one = (c, r, d) -> calls.add("one " + c + " " + r);
        WildActivity.OnActivityResultListener two = (c, r, d) -> calls.add("two " + c);
        a.registerOnActivityResultListener(code, one);
        a.registerOnActivityResultListener(code, two);
        a.registerOnActivityResultListener(other, (c, r, d) -> calls.add("other"));

        // One listener is removed after each result. The first result reaches one and two, the
        // second reaches only two, and the third reaches none, since both are gone by then and
        // removing one again changes nothing. RESULT_OK is -1, and the listener on other is never
        // called.
        for (WildActivity.OnActivityResultListener l : List.of(one, two, one)) {
            Intent i = new Intent("pick");
            a.startActivityForResult(i, code);
            shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
            a.unregisterOnActivityResultListener(code, l);
        }
        assertEquals(List.of("one 65536 -1", "two 65536", "two 65536"), calls);
    }

    @Test
    public void freedCodesComeBackFirstAndOnlyOnce() {
        IntegersRegistry codes = new IntegersRegistry(1 << 16);
        IntegersRegistry.IntegerEntry first = codes.obtain();
        codes.obtain();
        // 65536 and 65537 are taken. An entry from a different registry is freed, and first is
        // freed twice, yet obtain gives 65536 once and then new codes, so neither the foreign
        // entry nor the repeat free adds anything.
        codes.free(new IntegersRegistry(7).obtain());
        codes.free(first);
        codes.free(first);
        assertEquals(List.of(65536, 65538, 65539),
                List.of(codes.obtain().getId(), codes.obtain().getId(), codes.obtain().getId()));
    }
}
