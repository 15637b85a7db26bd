package jaldarix.player;

/**
 * Represents a mathematical model of the volume at a particular time in the MP3 track
 */
public class VolumeLookup {

    long fadeInStart;
    long fadeInDuration;
    long fadeOutStart;
    long fadeOutDuration;

    public VolumeLookup(long fadeInStart, long fadeInDuration, long fadeOutStart, long fadeOutDuration) {
        this.fadeInStart = fadeInStart;
        this.fadeInDuration = fadeInDuration;
        this.fadeOutStart = fadeOutStart;
        this.fadeOutDuration = fadeOutDuration;
    }

    /**
     * Return a volume from 0-100
     */
    public int getVolume(long position) {
        // Outside the span from fadeInStart to fadeOutStart plus fadeOutDuration, the volume is 0.
        if ((position >= fadeInStart) && position <= fadeOutStart + fadeOutDuration) {
            if ((position >= (fadeInStart + fadeInDuration)) && (position <= fadeOutStart)) {
                return 100;
            } else if ((position >= fadeInStart) && (position < fadeInStart + fadeInDuration)) {
                // Linear ramp. With a start of 1000, a duration of 2000 and a position of 2000,
                // the volume is 50. A zero duration never reaches this division because the range
                // is empty.
                return (int) (((position - (fadeInStart)) * 100) / fadeInDuration);
            } else {
                // What is left is after fadeOutStart, up to its end. With a start of 10000, a
                // duration of 4000 and a position of 11000, the volume is 75.
                return (int) (100 - (((position - (fadeOutStart)) * 100) / fadeOutDuration));
            }
        } else {
            return 0;
        }
    }
}
