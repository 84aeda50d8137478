/*
 * Holds Events in arrival order behind one lock, so channel threads can add while the scheduler
 * thread summarizes and evicts. summarize totals the events that ended within the last interval
 * and builds a comma-separated summary line, and evictOlderThan then trims old events from the
 * front.
 */
package com.talbemex.dms.internal.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Manages a time-stamped collection of Event objects.
 *
 */

class EventQueue
{
	private final List<Event> events;
	private final Object lock;
	
	public EventQueue()
	{
		this.events = new ArrayList<Event>();
		this.lock = new Object();
	}

	private long oldestTime()
	{
		// Called with the lock held; an empty queue yields 0, so the window start falls back to
		// now minus the interval.
		return events.isEmpty() ? 0 : events.get(0).endTime;
	}
	
	void add(Event event)
	{
		synchronized (lock)
		{
			events.add(event);
		}
	}
	
	public void evictOlderThan(long interval) 
	{
		long endTime = System.currentTimeMillis();
		long threshold = endTime - interval;
		boolean done = false;
		
		synchronized (lock)
		{
			// Removes from the front until an event ending at or after the threshold is found and
			// put back; any older event behind it stays.
			while (!done && events.size() != 0)
			{
				Event s = events.remove(0);

				if (s.endTime >= threshold)
				{
					events.add(0, s);
					done = true;
				}
				
			}
		}
	}
	
	Stats summarize(long interval)
	{
		Stats stats = new Stats();
		StringBuilder sb = new StringBuilder();
		int handledCount = 0;
		
		synchronized (lock)
		{
			long endTime = System.currentTimeMillis();
			long startTime = Math.max(endTime - interval, oldestTime());
			
			for (Event e : events)
			{
				if (e.endTime >= startTime)
				{
					long metricValue = -1;
					boolean handled = true;

					switch (e.state)
					{
					// Buffering and waiting add only time: they are not counted toward the padding
					// and add no summary columns, while reads add "duration, size" and drops add
					// "0, size".
					case Buffering:
						stats.bufferingTime += e.duration;
						handled = false;
						break;

					case Waiting:
						stats.waitingTime += e.duration;
						handled = false;
						break;

					case Dropped_Scheduler:
						stats.droppedScheduler++;
						metricValue = 0;
						break;

					case Dropped_Perf:
						stats.droppedPerf++;
						metricValue = 0;
						break;

					case Reading:
						stats.readingTime += e.duration;
						stats.readCount++;
						metricValue = e.getDuration();
						break;

					default:
						handled = false;
						break;
					}

					if (handled)
						handledCount++;

					if (metricValue != -1)
					{
						if (sb.length() != 0)
							sb.append(", ");

						sb.append(metricValue);
						sb.append(", ");
						sb.append(e.size);
					}

					// Every event in the window adds its size to count, drops included.
					stats.count += e.size;
				}
			}

			// Pad the summary to a fixed number of columns
			for (int i = handledCount; i < 30; i++)
				sb.append(",,");
			
			stats.duration = endTime - startTime;
			sb.append(", ");
			sb.append(stats.readingTime);
			sb.append(", ");
			sb.append(stats.bufferingTime);
			sb.append(", ");
			sb.append(stats.count);
			sb.append(", ");
			sb.append(stats.duration);
			stats.summary = sb.toString();
			
			return stats;
		}
	}
}
