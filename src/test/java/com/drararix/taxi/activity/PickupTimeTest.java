/*
 * Opens PickupTimeActivity through Robolectric with a pickup time offset from now, presses its OK
 * button and reads whether the screen finished with RESULT_OK. The single test probes each bound
 * of the accepted window from both sides.
 */
package com.drararix.taxi.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pickup time window: at least 15 minutes ahead and at most a month, unless only a date is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupTimeTest {

    /**
     * Builds the screen from an intent carrying the offset time in milliseconds. The only-date
     * extra is added only when asked for and is otherwise absent, not set to false.
     */
    private static boolean accepted(int field, int amount, boolean onlyDate) {
        Calendar time = Calendar.getInstance();
        time.add(field, amount);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickupTimeActivity.class)
                .putExtra(Constants.BUNDLE_PICKUP_TIME, time.getTimeInMillis());
        if (onlyDate) {
            intent.putExtra(Constants.BUNDLE_ONLY_DATE, true);
        }
        PickupTimeActivity screen = Robolectric.buildActivity(PickupTimeActivity.class, intent).setup().get();
        screen.findViewById(R.id.button_ok).performClick();
        // Any result code other than RESULT_OK, including none being set, counts as not accepted.
        return shadowOf(screen).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void aPickupTimeMustBeAQuarterToAMonthAheadUnlessOnlyTheDateCounts() {
        // 10 minutes lies under the 15-minute minimum and 20 minutes over it. 28 days falls inside
        // the month limit and 2 months beyond it.
        assertFalse(accepted(Calendar.MINUTE, 10, false));
        assertTrue(accepted(Calendar.MINUTE, 20, false));
        assertTrue(accepted(Calendar.DAY_OF_MONTH, 28, false));
        assertFalse(accepted(Calendar.MONTH, 2, false));
        // Yesterday is accepted once only the date counts.
        assertTrue(accepted(Calendar.DAY_OF_MONTH, -1, true));
    }
}
