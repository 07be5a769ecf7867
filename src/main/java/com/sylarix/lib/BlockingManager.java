/*
 * Tracks open blocking sections as random UUIDs in a static set. Listeners hear enter when the set
 * goes from empty to one id, and leave when the last id is removed; both calls run while holding
 * the class lock.
 */
package com.sylarix.lib;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Blocking sections by id. Listeners hear when the first block begins and when the last one ends.
 */
public class BlockingManager {

	public interface IBlockingSectionListener {
		void onEnterBlockingSection();
		void onLeaveBlockingSection();
	}

	private static final HashSet<UUID> mBlocks = new HashSet<UUID>();
	private static final ArrayList<IBlockingSectionListener> mListeners = new ArrayList<IBlockingSectionListener>();

	public static synchronized void addBlockingListener(IBlockingSectionListener listener) {
		mListeners.add(listener);
	}

	public static synchronized UUID block() {
		UUID id = UUID.randomUUID();
		mBlocks.add(id);
		if (mBlocks.size() == 1) {
			for (IBlockingSectionListener l : mListeners) l.onEnterBlockingSection();
		}
		return id;
	}

	public static synchronized void unblock(UUID id) {
		// Unknown or already removed ids are ignored, so leave fires only once each time the set
		// empties.
		if (mBlocks.remove(id) && mBlocks.isEmpty()) {
			for (IBlockingSectionListener l : mListeners) l.onLeaveBlockingSection();
		}
	}
}
