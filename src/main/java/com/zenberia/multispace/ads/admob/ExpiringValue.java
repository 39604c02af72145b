/*
 * Wraps a value together with its creation time so its age can be checked. By default it stays
 * valid for 55 minutes; subclasses may override isValid and must supply clear.
 */
package com.zenberia.multispace.ads.admob;

import java.util.concurrent.TimeUnit;

public abstract class ExpiringValue<T> {
    boolean shown;
    private static final long EXPIRE_TIME = 55;
    T value;
    protected long createdAt;

    public ExpiringValue(T value) {
        this.value = value;
        this.shown = false;
        createdAt = System.currentTimeMillis();
    }

    abstract public void clear();

    public boolean isValid() {
        return System.currentTimeMillis() - createdAt < TimeUnit.MINUTES.toMillis(EXPIRE_TIME);
    }

    public T getValue() {
        return value;
    }
}
