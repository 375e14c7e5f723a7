// Stand-in for the forum's health-state report, which no registry serves: it only keeps the state
// that the data buffer sets, and reports it to nobody.
package com.se.gxl.forum.mqtt.healthstate;

import io.vertx.core.Future;

public class HealthState {
    private volatile boolean ok = true;

    public Future<Void> setWarning() {
        ok = false;
        return Future.succeededFuture();
    }

    public Future<Void> setOk() {
        ok = true;
        return Future.succeededFuture();
    }

    public boolean isOk() {
        return ok;
    }
}
