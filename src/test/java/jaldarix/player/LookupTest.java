/*
 * Checks VolumeLookup's fade ramps and OverlapLookup's reading of overlap.N properties with fixed
 * inputs.
 */
package jaldarix.player;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class LookupTest {

    @Test
    public void volumeRampsInAndOutAndIsSilentOutside() {
        VolumeLookup volume = new VolumeLookup(1000, 2000, 10000, 4000);
        assertEquals(0, volume.getVolume(500));
        // The asserts give a linear rise from 0 at 1000 ms to 100 at 3000 ms (2000 → 50) and a
        // fall from 100 at 10000 ms to 0 at 14000 ms (11000 → 75).
        assertEquals(50, volume.getVolume(2000));
        assertEquals(100, volume.getVolume(5000));
        assertEquals(75, volume.getVolume(11000));
        assertEquals(0, volume.getVolume(14001));
        // the fade boundaries themselves
        assertEquals(0, volume.getVolume(1000));
        assertEquals(100, volume.getVolume(3000));
        assertEquals(100, volume.getVolume(10000));
        assertEquals(0, volume.getVolume(14000));
    }

    @Test
    public void overlapIsKeyedByTheSumOfHardnessesUpToTheFirstGap() {
        Properties properties = new Properties();
        properties.setProperty("overlap.0", "0");
        properties.setProperty("overlap.1", "not a number");
        properties.setProperty("overlap.2", "2500");
        properties.setProperty("overlap.4", "9000");
        OverlapLookup lookup = new OverlapLookup(properties);

        // Both pairs sum to 2, so both give overlap.2; sum 1 is unparsable and sum 4 lies beyond
        // the missing overlap.3, so both give null.
        assertEquals(Long.valueOf(2500), lookup.getOverlap(1, 1));
        assertEquals(Long.valueOf(2500), lookup.getOverlap(2, 0));
        assertNull(lookup.getOverlap(0, 1));
        assertNull(lookup.getOverlap(2, 2));
    }
}
