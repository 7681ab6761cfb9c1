/*
 * Checks PreferenceUtil's stored sequence: it defaults to 0, 1, 3, 2, and a value written by
 * either setter reads back through the array and list getters. A raw stored string is parsed with
 * empty tokens skipped, and an empty array reads back empty.
 */
package cn.seldevia.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    @Before
    public void init() {
        // Runs before each test so PreferenceUtil has the Robolectric application as its context
        // before any getter or setter is called.
        PreferenceUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sequenceDefaultsToTheLivenessOrderAndRoundTrips() {
        assertArrayEquals(new int[]{0, 1, 3, 2}, PreferenceUtil.getSequence());
        assertEquals(Arrays.asList(0, 1, 3, 2), PreferenceUtil.getSequenceList());

        PreferenceUtil.setSequence(new int[]{12, 3});
        assertArrayEquals(new int[]{12, 3}, PreferenceUtil.getSequence());
        // Written as a list and read back as an array, so both setters are expected to share one
        // stored value.
        PreferenceUtil.setSequenceList(Arrays.asList(2, 0));
        assertArrayEquals(new int[]{2, 0}, PreferenceUtil.getSequence());
    }

    @Test
    public void separatorsAtTheEndsOrRepeatedGiveNoToken() {
        // Puts the raw string under key_sequence directly, with leading, doubled and trailing
        // separators; commit writes it before the read below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("key_sequence", ";1;;2;").commit();
        assertArrayEquals(new int[]{1, 2}, PreferenceUtil.getSequence());
        assertEquals(Arrays.asList(1, 2), PreferenceUtil.getSequenceList());

        // An empty array is expected to read back empty, not as the default 0, 1, 3, 2.
        PreferenceUtil.setSequence(new int[0]);
        assertArrayEquals(new int[0], PreferenceUtil.getSequence());
    }
}
