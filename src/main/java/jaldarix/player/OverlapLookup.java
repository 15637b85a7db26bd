package jaldarix.player;

import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OverlapLookup {
	
	private static Logger logger = Logger.getLogger(OverlapLookup.class.getName());
	
	Hashtable<Integer, Long> lookup;

	/**
	 * Load overlap table
	 */
	public OverlapLookup(Properties properties) {
		int counter = 0;
		lookup = new Hashtable<Integer, Long>();
		
		String base = "overlap.";
		
		// Reads overlap.0, overlap.1 and so on in order. The first missing index ends loading, so
		// entries after a gap are ignored.
		String key = base.concat(String.valueOf(counter));
		while(properties.containsKey(key)) {
			try {
				lookup.put(counter, Long.parseLong(properties.getProperty(key)));
			} catch(NumberFormatException ex) {
				// A non-numeric value is skipped but the counter still advances, so later keys
				// still load.
				logger.warn("Incorrect value in overlap client.properties for key [" + key + "]=[" + properties.getProperty(key) + "]");
			} 
			counter++;
			key = base.concat(String.valueOf(counter));
		}
		logger.info("OverlapLookup table loaded with " + lookup.size() + " values.");
	}

	/**
	 * Gets the amount of overlap to apply between 2 tracks given the hardout of
	 * the first and the hardin of the second.
	 */
	public Long getOverlap(int hardout, int hardin) {
		// Keyed by the sum, so hardout 1 with hardin 2 and hardout 2 with hardin 1 both use
		// overlap.3. Returns null when there is no entry.
		int key = hardout + hardin;
		if (lookup.containsKey(key)) {
			return lookup.get(key);
		}
		return null;
	}
}
