/*
 * Backed by a copy-on-write set: duplicates are dropped, and each enumeration walks a snapshot
 * taken when it begins, so listeners a handler adds or removes take effect from the next
 * enumeration on.
 */
package com.amoad.common;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of listeners; a listener may add or remove listeners while it is being handled.
 */
public final class ListenerPool<T> {

    private final Set<T> mListeners = new CopyOnWriteArraySet<T>();

    /**
     * @return true if the listener was not in the pool yet
     */
    public boolean add(T listener) {
        return mListeners.add(listener);
    }

    /**
     * @return true if the listener was in the pool
     */
    public boolean remove(T listener) {
        return mListeners.remove(listener);
    }

    public int size() {
        return mListeners.size();
    }

    /**
     * Passes each listener to the handler, in the order they were added.
     */
    public void enumerateWithHandler(Handler<T> handler) {
        // A handler that throws ends the walk, and the remaining listeners are not called.
        for (T listener : mListeners) {
            handler.handle(listener);
        }
    }

    public interface Handler<T> {
        void handle(T listener);
    }
}
