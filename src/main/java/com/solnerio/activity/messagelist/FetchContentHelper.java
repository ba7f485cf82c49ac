/*
 * Decides when the next page of messages may load, based on which message contents have finished
 * fetching. A fetch start records an id and its timestamp, a finish marks the id done, and a
 * delete drops it. After each finish or page request, the ids are walked newest first to form a
 * batch of finished ones. The batch goes to the listener only while a request is pending and the
 * batch holds the first-unread id.
 */
package com.solnerio.activity.messagelist;

import com.solnerio.util.DebugLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FetchContentHelper {

	/**
	 * Fetch state per id: false while pending, true when done. An id leaves this map when it is
	 * deleted or once it is released in a batch.
	 */
	private Map<Long, Boolean> fetchStatusMap = new HashMap<Long, Boolean>();

	private Map<Long, Long> msgTimeMap = new HashMap<Long, Long>();

	/**
	 * 0 means unset; otherwise this is the id a batch must contain to be released.
	 */
	private long firstUnreadMessageId = 0L;

	private boolean requested = false;

	private Listener mListener;

	private static final int PAGINATION_SIZE = 2;

	public FetchContentHelper(Listener listener) {
		mListener = listener;
	}

	public long getFirstUnreadMessageTimestamp() {
		long timestamp = 0L;
		if (firstUnreadMessageId != 0L
				&& msgTimeMap.containsKey(firstUnreadMessageId)) {
			timestamp = msgTimeMap.get(firstUnreadMessageId);
		}

		return timestamp;
	}

	public long getFirstUnreadMessageId() {
		return firstUnreadMessageId;
	}

	public void onFetchEmailContentStart(long messageId, long timestamp) {
		if (!fetchStatusMap.containsKey(messageId)) {
			fetchStatusMap.put(messageId, false);
		}
		msgTimeMap.put(messageId, timestamp);
	}

	public void onEmailDeleted(long messageId) {
		if (fetchStatusMap.containsKey(messageId)) {
			fetchStatusMap.remove(messageId);
		}
		if (msgTimeMap.containsKey(messageId)) {
			msgTimeMap.remove(messageId);
		}
	}

	public void onFetchEmailContentFinish(long messageId) {
		fetchStatusMap.put(messageId, true);

		loadMoreMessageIfApplicable();
	}

	/**
	 * When nothing can be released yet, the listener is told the request was noted; the request
	 * stays pending, so a later finish may still release a batch.
	 */
	public void onNextBatchRequest() {
		requested = true;

		if (!loadMoreMessageIfApplicable()) {
			mListener.onNextBatchRequestUpdated();
		}
	}

	/**
	 * Returns the batch to release, or null. Example: first-unread unset, times A=300, B=200,
	 * C=100, all done, visible messages present. A and B form the batch and C becomes the next id,
	 * so with a request pending the result is [A, B] and the first-unread id becomes C.
	 */
	private List<Long> isBatchFetchingCompleted() {
		List<Long> batchCompletedMsgIds = new ArrayList<Long>();

		// The comparator never returns 0, so equal timestamps keep separate entries, and iteration
		// runs newest first.
		Map<Long, Long> sortedMap = new TreeMap<Long, Long>(
				new MsgTimeComparator(msgTimeMap));
		sortedMap.putAll(msgTimeMap);

		boolean completed = true;
		boolean finished = false;
		// id of the message following the batch, -1 if there is none
		long currentFetchedMsgId = -1L;
		if (fetchStatusMap.size() > 0) {
			for (Map.Entry<Long, Long> entry : sortedMap.entrySet()) {
				long msgId = entry.getKey();
				if (finished) {
					currentFetchedMsgId = msgId;
					break;
				}
				// Ids with no fetch state, such as those already released, are skipped without
				// ending the batch.
				if (fetchStatusMap.containsKey(msgId)) {
					if (fetchStatusMap.get(msgId)) {
						batchCompletedMsgIds.add(msgId);
						if (batchCompletedMsgIds.size() == 1) {
							if (0L == firstUnreadMessageId) {
								firstUnreadMessageId = msgId;
							}
							if (!mListener.containsVisibleMessages()) {
								finished = true;
								continue;
							}
						} else if (batchCompletedMsgIds.size() >= PAGINATION_SIZE) {
							finished = true;
							continue;
						}
					} else {
						// A still-pending id met before the batch is full blocks any release on
						// this pass.
						completed = false;
						finished = true;
						continue;
					}
				}
			}
		} else {
			return null;
		}

		if (completed) {
			DebugLogger.d("isBatchFetchingCompleted!!!!!!!");
			if (isBatchRequested(batchCompletedMsgIds)) {
				resetStatus(batchCompletedMsgIds, currentFetchedMsgId);
				return batchCompletedMsgIds;
			}
		}
		return null;
	}

	private boolean isBatchRequested(List<Long> batchMessageIds) {
		boolean requestCompleted = false;
		if (requested && batchMessageIds != null
				&& batchMessageIds.contains(firstUnreadMessageId)) {
			DebugLogger.d("isBatchRequested!!!!!!!");
			requestCompleted = true;
		}
		return requestCompleted;
	}

	private boolean loadMoreMessageIfApplicable() {
		List<Long> batchCompletedMsgIds = isBatchFetchingCompleted();

		if (batchCompletedMsgIds != null) {
			mListener.onLoadMoreMessage(batchCompletedMsgIds.size());
			return true;
		} else {
			return false;
		}
	}

	private void resetStatus(List<Long> batchCompletedMsgIds,
			long currentFetchedMsgId) {
		requested = false;
		if (batchCompletedMsgIds != null) {
			for (Long msgId : batchCompletedMsgIds) {
				fetchStatusMap.remove(msgId);
			}
			// -1 means no id followed the batch, so the first-unread id is cleared back to 0.
			if (-1L == currentFetchedMsgId) {
				firstUnreadMessageId = 0L;
			} else {
				firstUnreadMessageId = currentFetchedMsgId;
			}
		}
	}

	public static interface Listener {
		public boolean containsVisibleMessages();

		public void onLoadMoreMessage(int count);

		public void onNextBatchRequestUpdated();
	}

	public static class MsgTimeComparator implements Comparator<Long> {
		Map<Long, Long> map;

		public MsgTimeComparator(Map<Long, Long> map) {
			this.map = map;
		}

		@Override
		public int compare(Long o1, Long o2) {
			return map.get(o1) >= map.get(o2) ? -1 : 1;
		}
	}

}
