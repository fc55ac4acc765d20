/*
 * Checks DBAdapter's per-date totals and its two-hour breakdown on rows with fixed timestamps.
 * Also checks that saveSteps stamps rows with the local date, and that the delete calls report
 * whether any row went.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    private DBAdapter adapter;

    @Before
    public void setUp() {
        adapter = new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void tearDown() {
        adapter.close();
    }

    /**
     * Writes straight through adapter.db rather than saveSteps, so each row can carry a chosen
     * lastupdate instead of the current time.
     */
    private void insert(int steps, String lastupdate) {
        ContentValues values = new ContentValues();
        values.put(DBAdapter.COL_STEPS, steps);
        values.put(DBAdapter.COL_LASTUPDATE, lastupdate);
        adapter.db.insert(DBAdapter.TABLE_NAME, null, values);
    }

    @Test
    public void sumsOneDateAndItsTwoHourWindows() {
        insert(1, "2026-12-01 03:15:00");
        insert(2, "2026-12-01 02:00:00");
        insert(4, "2026-12-01 23:59:59");
        insert(8, "2026-12-02 03:00:00");

        // Only rows whose date part is 2026-12-01 count: 1 + 2 + 4 = 7. The 8 on the next day is
        // left out. A date with no rows gives 0.
        assertEquals(7, adapter.getTodaySteps("2026-12-01"));
        assertEquals(0, adapter.getTodaySteps("2026-11-30"));
        // The result is 13 comma-separated slots, one per hour/2. 02:00 and 03:15 both land in
        // slot 1 (2/2 = 3/2 = 1), giving 1 + 2 = 3. 23:59:59 lands in slot 11 (23/2 = 11), giving
        // 4.
        assertEquals("0,3,0,0,0,0,0,0,0,0,0,4,0", adapter.getTodayTimeOfSteps("2026-12-01"));
        // A date with no rows still gives all 13 slots as zeros, not an empty string.
        assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0", adapter.getTodayTimeOfSteps("2026-11-30"));
    }

    @Test
    public void savesWithLocalTimeAndDeletesOnlyWhatIsThere() {
        // On an empty table deleteAllSteps returns false, so its result says whether any row was
        // removed.
        assertFalse(adapter.deleteAllSteps());
        adapter.saveSteps("1.0");
        adapter.saveSteps("1.0");
        // saveSteps takes the step value as a string and stamps the current local time. Today's
        // date formatted the same way therefore finds both rows.
        assertEquals(2, adapter.getTodaySteps(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        Cursor cursor = adapter.getAllSteps();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        int rowid = cursor.getInt(cursor.getColumnIndex(DBAdapter.COL_ID));
        cursor.close();
        assertTrue(adapter.deleteSteps(rowid));
        // The second delete of the same rowid finds nothing and returns false. deleteAllSteps
        // behaves the same once the table is empty.
        assertFalse(adapter.deleteSteps(rowid));
        assertTrue(adapter.deleteAllSteps());
        assertFalse(adapter.deleteAllSteps());
    }
}
