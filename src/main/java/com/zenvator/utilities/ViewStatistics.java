package com.zenvator.utilities;

import com.zenvator.api.API;
import com.zenvator.config.Enumeration.Status;
import com.zenvator.unit.APIResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the views of each book while a reader has its statistic started, and sends the counts
 * with API.sendViewCount. Counts that could not reach the server are kept for the next send.
 */
public class ViewStatistics {
	private static ViewStatistics instance;

	// The readers count a book's opening at most once per interval (ms).
	public long countInterval = 30 * 60 * 1000L;

	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	private String currentBookID;

	public static synchronized ViewStatistics getInstance() {
		if (instance == null)
			instance = new ViewStatistics();
		return instance;
	}

	public synchronized void startBookStatisic(String bookID) {
		currentBookID = bookID;
	}

	public synchronized void resetCurrentBookStatistic(String bookID) {
		if (bookID != null && bookID.equals(currentBookID))
			currentBookID = null;
	}

	public synchronized void addCount(String bookID) {
		if (bookID == null || !bookID.equals(currentBookID))
			return;
		Integer count = counts.get(bookID);
		counts.put(bookID, count == null ? 1 : count + 1);
	}

	// Sends every pending count on a worker thread.
	public void sendCounts() {
		final Map<String, Integer> pending;
		synchronized (this) {
			if (counts.isEmpty())
				return;
			pending = new HashMap<String, Integer>(counts);
			counts.clear();
		}
		new Thread() {
			public void run() {
				for (Map.Entry<String, Integer> entry : pending.entrySet()) {
					Status status = API.sendViewCount(entry.getKey(), entry.getValue(), new APIResult());
					if (status != Status.Success)
						putBack(entry.getKey(), entry.getValue());
				}
			}
		}.start();
	}

	private synchronized void putBack(String bookID, int count) {
		Integer current = counts.get(bookID);
		counts.put(bookID, current == null ? count : current + count);
	}
}
