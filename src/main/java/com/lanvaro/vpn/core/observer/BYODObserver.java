/*
 * Base class for listeners identified by a string id. Both callbacks are empty, so a subclass
 * overrides only the ones it needs. Equality and hashing use the id alone.
 */
package com.lanvaro.vpn.core.observer;

import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;

public abstract class BYODObserver {
    private final String id;

    public String getId() {
        return id;
    }

    /**
     * A null id makes equals and hashCode throw.
     */
    public BYODObserver(final String id) {
        this.id = id;
    }

    public void vpnStateNotice(BYODVPNConnectionConfig config) {
    }

    public void msgFeedback(short msgCode,String retCode,String info){

    }

    @Override
    public boolean equals(Object otherObject) {
        return (this == otherObject)
                || ((otherObject instanceof BYODObserver) ? id
                        .equals(((BYODObserver) otherObject).getId()) : false);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
