package com.talbemex.dms.internal.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a time-stamped collection of Stats objects. Stats objects can be added to the collection,
 * then merged together in a way that limits the time span.
 */

class SampleWindow
{
	/**
	 * Pairs a Stats with the time it was added. Samples are appended, so the oldest one sits at
	 * index 0.
	 */
	private class TimedSample
	{
		final long timestamp;
		final Stats sample;
		
		TimedSample(Stats sample)
		{
			this.timestamp = System.currentTimeMillis();
			this.sample = sample;
		}
	}
	
	private final List<TimedSample> samples;
	private final Object lock;
	
	public SampleWindow()
	{
		this.samples = new ArrayList<TimedSample>();
		this.lock = new Object();
	}
	
	private long oldestTimestamp()
	{
		return samples.isEmpty() ? 0 : samples.get(0).timestamp;
	}
	
	/**
	 * Removes samples from the front until one is at most 5000 ms old. Later entries are not
	 * checked because they are assumed to be newer.
	 */
	private void evictExpired() 
	{
		boolean done = false;
		long endTime = System.currentTimeMillis();

		synchronized (lock)
		{
			while (!done && samples.size() != 0)
			{
				TimedSample s = samples.remove(0);

				// Samples up to five seconds old are kept
				if ((endTime - s.timestamp) <= 5000)
				{
					samples.add(0, s);
					done = true;
				}
				
			}
		}	
	}

	void addSample(Stats sample)
	{
		TimedSample s = new TimedSample(sample);
		
		synchronized (lock)
		{
			samples.add(s);
		}
	}
	
	Stats snapshot(long interval, boolean evict)
	{
		Stats result = new Stats();
		
		synchronized (lock)
		{
			long endTime = System.currentTimeMillis();
			// The start is clamped to the oldest sample, so the duration never reaches back before
			// it. Example: interval 1000 with the oldest sample 400 ms old gives duration 400.
			long startTime = Math.max(endTime - interval, oldestTimestamp());
			
			for (int i = 0; i < samples.size(); i++)
			{
				TimedSample s = samples.get(i);
				
				if (s.timestamp >= startTime)
					result.merge(s.sample, false);
			}

			result.duration = endTime - startTime;
		}
		
		if (evict)
			evictExpired();
		
		return result; 
	}
}
