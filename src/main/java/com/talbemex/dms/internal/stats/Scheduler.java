/*
 * Runs one shared background thread that samples every channel and reports to listeners. Creating
 * the first channel starts the thread, and removing the last one stops it and resets the metrics.
 * Each pass calls collectAndAdjust on every channel, merges the results into one Stats, adds it to
 * a SampleWindow and sends the windowed snapshot to each listener. When reads stay scarce the
 * sleep grows from one second to one minute to one hour, and wakeUp or any interrupt restores
 * one-second sampling.
 */
package com.talbemex.dms.internal.stats;

import android.support.annotation.NonNull;

import com.talbemex.dms.internal.metrics2.MetricList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scheduler
{
    public enum SourceType
    {
		Audio,
    	Talbemex,
    	Barcode,
	}
    
    public enum Priority
    {
		Realtime,
		High,
		Medium,
		Low,
		NonScheduled,
	}

    public interface Listener
    {
    	void onSnapshot(@NonNull Stats snapshot);
    }
    
	private static final long sampling_Interval_ms = 1000;
	/**
	 * Sleep lengths chosen by backoffIndex: 1 s, 60 s and 3600 s.
	 */
	private static final long[] intervals =
		{
			sampling_Interval_ms,
			sampling_Interval_ms * 60,
			sampling_Interval_ms * 3600,
		};
	
	private static final int maxBackoffIndex = intervals.length - 1;
	private static Scheduler instance;

	@NonNull
	public static Scheduler getInstance()
	{
		if (instance == null)
			instance = new Scheduler();
		
		return instance;
	}
	
	private List<Channel> channels;
	private SampleWindow window;
	private List<Listener> listeners;
	private final Object channelsLock;
	private final Object listenersLock;
	private MetricList metrics;
	private int loopCount;
	private boolean debugReported;
	private boolean debugEnabled;
	private boolean stopped;
	private boolean running;
	
	private Scheduler()
	{
		this.channels = new ArrayList<Channel>();
		this.stopped = false;
		this.window = new SampleWindow();
		this.listeners = new ArrayList<Listener>();
		this.channelsLock = new Object();
		this.listenersLock = new Object();
		init();
	}
	
	private void init()
	{
		this.metrics = new MetricList();
		this.loopCount = 0;
		this.debugReported = false;
		this.debugEnabled = false;
	}
	
	private Thread thread;
	void wakeUp()
	{
		// At the one-second rate no interrupt is sent, so normal sleeps are not cut short.
		if (backoffIndex != 0)
			thread.interrupt();
	}
	
	private void startThread()
	{
		stopped = false;
		thread = new Thread(loop);
		thread.start();
	}
	
	private void stopThread()
	{
		// Setting stopped before the interrupt makes the loop exit once its sleep ends; join waits
		// for that, and init then gives later channels a fresh MetricList.
		stopped = true;
		thread.interrupt();
		try { thread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
		thread = null;
		init();
	}
	
	@NonNull
	public Channel createChannel(@NonNull String name, @NonNull SourceType type, boolean scheduled, @NonNull Priority priority)
	{
		boolean mustStart = false;
		Channel channel = new Channel(name, type, scheduled, priority, metrics);
		
		synchronized (channelsLock)
		{
			mustStart = channels.size() == 0;
			channels.add(channel);
		}

		if (mustStart)
			startThread();	
		
		return channel;
	}
	
	public void removeChannel(@NonNull Channel channel)
	{
		boolean mustStop = false;
		
		synchronized (channelsLock)
		{
			channels.remove(channel);
			mustStop = channels.size() == 0;
		}

		if (mustStop)
			stopThread();
	}
	
	public void setDebug(boolean enabled)
	{
		debugEnabled = enabled;
	}
	
	private int backoffIndex = 0;
	private int lowReadCount = 0;
	private final Map<String, String> summaries = new HashMap<String, String>();
	
	private final Runnable loop = new Runnable()
	{
		private boolean sleep(long interval_ms)
		{
			boolean completed = true;
			
			try
			{
				Thread.sleep(interval_ms);
			}
			catch (InterruptedException e)
			{
				completed = false;
			}
			
			return completed;
		}
		
		@Override
		public void run()
		{
			running = true;
			Stats stats = new Stats();
			// The first pass happens only after one sampling interval.
			sleep(intervals[0]);
			
			while (!stopped)
			{
				Stats snapshot;

				loopCount++;

				if (debugEnabled && !debugReported && loopCount > 1)
				{
					debugReported = true;
				}

				synchronized (channelsLock)
				{
					// A new Stats each pass, because the window keeps the one it is given.
					stats = new Stats();
					summaries.clear();

					for (Channel c : channels)
					{
						Stats sample = c.collectAndAdjust(intervals[0]);
						
						// Audio sizes are zeroed so they add nothing to the merged count.
						if (c.type == SourceType.Audio)
							sample.count = 0;
						
						// Passing true sets the merged duration to this sample's, so after the
						// loop it holds the last channel's duration.
						stats.merge(sample, true);
						summaries.put(c.getName(), sample.summary);
					}

					window.addSample(stats);
				}
				
				snapshot = window.snapshot(intervals[0], true);

				synchronized (listenersLock)
				{
					for (Listener l : listeners)
					{
						l.onSnapshot(snapshot);
					}
				}

				// Example: six passes in a row with fewer than two reads raise backoffIndex from 0
				// to 1, so the next sleep is 60 s; it stops rising at 2.
				if (snapshot.readCount < 2)
					lowReadCount++;
				else 
					lowReadCount = 0; 
				
				if (lowReadCount > 5)
				{
					lowReadCount = 0;
					backoffIndex++;
					if (backoffIndex > maxBackoffIndex)
						backoffIndex = maxBackoffIndex;
				}
				
				// An interrupted sleep returns false and resets the loop to one-second sampling.
				if (!sleep(intervals[backoffIndex]))
				{
					backoffIndex = 0;
					lowReadCount = 0;
				}
			}

			running = false;
		}
    };
}
