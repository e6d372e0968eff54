/*
 * Keeps the set of registered observers in one static copy-on-write list, reached through a lazily
 * created single manager.
 */
package com.lanvaro.vpn.core.observer;

import java.util.concurrent.CopyOnWriteArrayList;

public class BYODObserverManager{

    /**
     * Copy-on-write lets callers walk the list while others add or remove observers.
     */
    public static CopyOnWriteArrayList<BYODObserver> observerList = new CopyOnWriteArrayList<BYODObserver>();
    private static BYODObserverManager manager;

    public static BYODObserverManager getInstance() {
        if (null == manager) {
            manager = new BYODObserverManager();
        }
        return manager;
    }

    /**
     * Removing first relies on id-based equality, so an observer with an existing id replaces the
     * old entry instead of being added twice.
     */
    public void addObserver(final BYODObserver observer) {
        removeObserver(observer);
        observerList.add(observer);
    }

    public void removeObserver(final BYODObserver observer) {
        observerList.remove(observer);
    }
}
