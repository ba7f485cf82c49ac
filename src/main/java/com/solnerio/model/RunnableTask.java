/*
 * Orders Runnables by priority level, highest first, breaking ties by a creation sequence taken
 * from a counter shared across all instances. isForeground is a public flag that the constructor
 * leaves false.
 */
package com.solnerio.model;

import java.util.concurrent.atomic.AtomicInteger;

public class RunnableTask implements Comparable<RunnableTask> {

	public static final int BACKGROUND = 0;
	public static final int FOREGROUND = 1;
	public static final int URGENT = 2;
	public Runnable runnable;
	public int priorityLevel = 0;
	public boolean isForeground;

	int sequence;

	static AtomicInteger sequencing = new AtomicInteger(0);

	public RunnableTask(Runnable runnable, int priorityLevel) {
		this.sequence = sequencing.getAndIncrement();
		this.runnable = runnable;
		this.priorityLevel = priorityLevel;
	}

	/**
	 * For example, URGENT against BACKGROUND returns -1, so the URGENT task sorts ahead.
	 */
	@Override
	public int compareTo(RunnableTask another) {
		return this.priorityLevel > another.priorityLevel ? -1
				: this.priorityLevel == another.priorityLevel ? this.sequence
						- another.sequence : 1;
	}
}
