/*
 * Holds process-wide RxJava subjects for VPN state: statusEvents is the one VPN up/down stream
 * (the dashboard publishes, its presenter listens); durationSubject carries session time left.
 * Both deliver only later emissions.
 */
package com.valtavo.lib;

import io.reactivex.subjects.PublishSubject;

public class VpnStatusProvider {

    public final static PublishSubject<Boolean> statusEvents = PublishSubject.create();

    public static PublishSubject<Long> durationSubject = PublishSubject.create();

    public static void publishStatus(boolean status) {
        statusEvents.onNext(status);
    }
}
