/*
 * Wraps a Runnable with a priority level so that tasks sort highest level first, and tasks with
 * equal levels sort in creation order.
 */
package com.solnerio.model;

import java.util.concurrent.atomic.AtomicInteger;

public class PriorityTask implements Comparable<PriorityTask> {

	public static final int BACKGROUND = 0;
	public static final int FOREGROUND = 1;
	public static final int URGENT = 2;
	public Runnable runnable;
	public int priorityLevel = 0;

	int sequence;

	static AtomicInteger sequencing = new AtomicInteger(0);

	public PriorityTask(Runnable runnable, int priorityLevel) {
		this.sequence = sequencing.getAndIncrement();
		this.runnable = runnable;
		this.priorityLevel = priorityLevel;
	}

	/**
	 * Ties use the sequence from the shared counter, so an earlier task sorts first; two
	 * FOREGROUND tasks with sequences 4 and 7 compare as -3.
	 */
	@Override
	public int compareTo(PriorityTask another) {
		return this.priorityLevel > another.priorityLevel ? -1
				: this.priorityLevel == another.priorityLevel ? this.sequence
						- another.sequence : 1;
	}
}
