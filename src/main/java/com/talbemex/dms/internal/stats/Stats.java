/*
 * Counters for one sampling interval, or for several merged into one.
 */
package com.talbemex.dms.internal.stats;

class Stats
{
	long duration;
	long count;
	
	long bufferingTime;
	long waitingTime;
	long readingTime;
	int readCount;
	int droppedScheduler;
	int droppedPerf;

	String summary;

	public Stats merge(Stats sample, boolean isFirst)
	{
		// The first merge takes the duration as is and later ones add to it; summaries are joined
		// with ", ".
		if (isFirst)
			duration = sample.duration;
		else
			duration += sample.duration;
		
		count += sample.count;
		
		bufferingTime += sample.bufferingTime;
		waitingTime += sample.waitingTime;
		readingTime += sample.readingTime;
		readCount += sample.readCount;
		droppedScheduler += sample.droppedScheduler;
		droppedPerf += sample.droppedPerf;
		summary = (summary == null) ? sample.summary : summary + ", " + sample.summary;
		
		return this;
	}
	
	public void reset()
	{
		duration = 0;
		count = 0;
		
		bufferingTime = 0;
		waitingTime = 0;
		readingTime = 0;
		readCount = 0;
		droppedScheduler = 0;
		droppedPerf = 0;
		summary = null;
	}
	
	float averageReadingTime()
	{
		// Reading time per unit of size, since count holds summed event sizes: 400 ms over size
		// 500 gives 0.8, and a zero count gives 0.
		return count != 0 ? (float)readingTime / (float)count : 0.0f ;
	}
}
