/*
 * Tracks timed reads and drops for one source and decides, call by call, whether it should be
 * read. endEvent closes events from startEvent, queues them and wakes the Scheduler, whose loop
 * calls collectAndAdjust each interval to summarize the queue, publish metrics and move the skip
 * level that shouldRead applies.
 */
package com.talbemex.dms.internal.stats;

import android.support.annotation.NonNull;

import com.talbemex.dms.internal.metrics2.MetricList;

import java.util.Locale;

public class Channel
{
	/**
	 * Indexed by Priority ordinal: each row gives the starting and lowest skip level, the highest
	 * skip level, and the average reading time above which the level rises.
	 */
	private static final RateLevel[] levels =
		{
			new RateLevel(0, 0, 1.200f),	// Realtime, never skips captures
			new RateLevel(1, 4, 0.800f),	// High
			new RateLevel(2, 6, 0.750f),	// Medium
			new RateLevel(3, 8, 0.400f),	// Low
			new RateLevel(0, 0, 0.000f),	// NonScheduled
		};
	
	private static class RateLevel
	{
		final int initialLevel;
		final int maxLevel;
		final float targetRate;
		
		RateLevel(int initialLevel, int maxLevel, float targetRate)
		{
			this.initialLevel = initialLevel;
			this.maxLevel = maxLevel;
			this.targetRate = targetRate;
		}
	}

	private String name; 
	private boolean scheduled;
	private EventQueue events;
	private Scheduler.Priority priority;
	private int priorityIndex;
	private int level;
	private int eventCount;
	private int lastSkipCount;
	private Scheduler scheduler;
	private MetricList metrics;
	private int readMetricId;
	private int dropSchedulerMetricId;
	private int dropPerfMetricId;
	private int perfRateMetricId;
	private int perfTargetMetricId;
	private int skipRateMetricId;
	Scheduler.SourceType type;
	
	Channel(@NonNull String name, Scheduler.SourceType type, boolean scheduled, Scheduler.Priority priority, MetricList metrics)
	{
		// A Priority without a matching row fails here instead of with an index error later.
		if (Scheduler.Priority.values().length != levels.length)
			throw new AssertionError("Mismatched array");
		
		this.events = new EventQueue();
		this.name = name;
		this.type = type;
		this.scheduled = scheduled;
		this.priority = priority;
		this.priorityIndex = this.priority.ordinal();
		this.level = levels[this.priorityIndex].initialLevel;
		this.metrics = metrics;
		this.readMetricId = this.metrics.addEntry(this.name + " Read");
		this.dropSchedulerMetricId = this.metrics.addEntry(this.name + " Dropped - scheduler");
		this.dropPerfMetricId = this.metrics.addEntry(this.name + " Dropped - perf");
		this.perfRateMetricId = this.metrics.addEntry(this.name + " Perf Rate");
		this.perfTargetMetricId = this.metrics.addEntry(this.name + " Perf Target");
		this.skipRateMetricId = this.metrics.addEntry(this.name + " Skip Rate");
		this.scheduler = Scheduler.getInstance();
	}

	public void setScheduled(boolean scheduled)
	{
		this.scheduled = scheduled;
	}
	
	@NonNull
	public String getName()
	{
		return name;
	}
	
	@NonNull
	public Event startEvent(@NonNull Event.EventState state, long size)
	{
		return new Event(size, state);
	}
	
	/**
	 * Returns the elapsed milliseconds since startEvent.
	 */
	public long endEvent(@NonNull Event event)
	{
		event.finish();
		events.add(event);
		scheduler.wakeUp();
		
		return event.getDuration();
	}
	
	public void recordDrop(long size, boolean byScheduler)
	{
		Event.EventState state = byScheduler ? Event.EventState.Dropped_Scheduler : Event.EventState.Dropped_Perf;
		// A drop has zero duration and is stamped as ending now, so it falls in the current
		// summary window.
		Event dropped = new Event(0, size, state);
		
		events.add(dropped);
	}
	
	public void recordDropAndCount(long size, boolean byScheduler)
	{
		recordDrop(size, byScheduler);
		// The extra count makes the drop take a place in shouldRead's spacing.
		eventCount++;
	}
	
	public boolean shouldRead()
	{
		boolean result = true;
		
		if (scheduled && priority != Scheduler.Priority.NonScheduled)
		{
			// Example at level 4 with lastSkipCount 0: counts 0 to 4 return false, and count 5
			// returns true and sets lastSkipCount to 5, so one call in five reads; level 0 always
			// reads, as do unscheduled channels.
			if (((eventCount - lastSkipCount) > level) || (level == 0))
			{
				lastSkipCount = eventCount;
				result = true;
			}
			else
			{
				result = false;
			}
			
			eventCount++;
		}
		
		return result;
	}
	
	Stats collectAndAdjust(long interval)
	{
		Stats sample = events.summarize(interval);
		int maxLevel = levels[priorityIndex].maxLevel;
		int minLevel = levels[priorityIndex].initialLevel;
		float targetRate = levels[priorityIndex].targetRate;
		
		// Audio channels publish no metrics; the average and level join the summary only when
		// something was read.
		if (type != Scheduler.SourceType.Audio)
		{
			if (sample.readCount != 0)
				sample.summary = String.format(Locale.US, "%s, %.2f, %d", sample.summary, sample.averageReadingTime(), level);
			metrics.setValue(readMetricId, sample.readCount);
			metrics.setValue(dropSchedulerMetricId, sample.droppedScheduler);
			metrics.setValue(dropPerfMetricId, sample.droppedPerf);
			metrics.setValue(perfRateMetricId, sample.averageReadingTime());
			metrics.setValue(perfTargetMetricId, targetRate);
			metrics.setValue(skipRateMetricId, level);
		}
		
		// Example for High (levels 1 to 4, target 0.8): an average of 1.0 raises level 1 to 2, and
		// 0.5 lowers it again, never below 1.
		if (sample.averageReadingTime() > targetRate)
		{
			if (level < maxLevel)
				level++;
		}
		else 
		{
			if (level > minLevel)
				level--;
		}
		
		// Events older than the interval just reported are then dropped.
		events.evictOlderThan(interval);
		
		return sample;
	}
}
