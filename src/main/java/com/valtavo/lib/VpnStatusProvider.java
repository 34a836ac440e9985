/*
 * Holds process-wide RxJava subjects for VPN state; statusSubject replays its latest value to new
 * subscribers, while statusEvents and durationSubject deliver only later emissions.
 */
package com.valtavo.lib;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

public class VpnStatusProvider {

    public static final BehaviorSubject<Boolean> statusSubject = new BehaviorSubject<>();
    public final static PublishSubject<Boolean> statusEvents = new PublishSubject<>();

    public static PublishSubject<Long> durationSubject = new PublishSubject<>();

    public static void publishStatus(boolean status) {
        statusSubject.onNext(status);
    }
}
