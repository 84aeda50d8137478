/*
 * A single timed read, wait, buffering period or drop, with a size; the two-argument constructor
 * starts a timer that finish stops, while the three-argument one records a known duration ending
 * now.
 */
package com.talbemex.dms.internal.stats;

public class Event
{
    public enum EventState
    {
    	Buffering,
    	Waiting,
    	Reading,
    	Dropped_Scheduler,
    	Dropped_Perf,
    }

    long endTime;
    long duration;
    final long size;
    final EventState state;
    
    // duration holds the start time until finish() is called
    Event(long size, EventState state)
    {
    	this.duration = System.currentTimeMillis();
    	this.size = size;
    	this.state = state;
    }
    
    Event(long duration, long size, EventState state)
    {
    	this.endTime = System.currentTimeMillis();
    	this.duration = duration;
    	this.size = size;
    	this.state = state;
    }

    void finish()
    {
    	// Turns the stored start time into elapsed milliseconds.
    	endTime = System.currentTimeMillis();
    	duration = endTime - duration;
    }
    
    long getDuration()
    {
    	return duration; 
    }
}
