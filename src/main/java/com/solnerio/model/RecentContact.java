/*
 * Extends Member with a list of group ids and a count, both settable; equality still goes by
 * address, as in Member.
 */
package com.solnerio.model;

import java.util.List;

public class RecentContact extends Member {

	private List<Long> groupIds;
	private int count;

	public RecentContact(String name, String address, List<Long> groupIds, int count) {
		super(name, address);
		setGroupIds(groupIds);
		setCount(count);
	}

	public List<Long> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<Long> groupIds) {
		this.groupIds = groupIds;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
