/*
 * Kotlin one-argument callback whose body is chosen by kind. For kind 0 the argument is the loaded
 * protocol config. The checker's progress reporter, when present, is told that the config load is
 * done and the connect phase has begun, and then the checker runs the check with that config and
 * the completion callback.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import com.valtavo.lib.util.Protocol;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * {@link Function1} shared by several callbacks; {@code kind} selects the body.
 * Kind 0 continues a protocol check with the loaded config: it reports progress
 * and starts the check.
 */
public final class ProtocolCheckAction implements Function1 {

    public final int kind;
    /**
     * Meaning depends on kind. For kind 0 these must hold the Protocol, the VpnProtocolChecker and
     * the Function3 completion callback, otherwise the casts below throw ClassCastException.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    public ProtocolCheckAction(Object primary,
                               Object secondary,
                               Object tertiary,
                               int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    @Override
    public final Object invoke(Object p) {
        switch (kind) {
            case 0: {
                Protocol protocol = (Protocol) primary;
                VpnProtocolChecker protocolChecker = (VpnProtocolChecker) secondary;
                Function3 onComplete = (Function3) tertiary;
                String loaded = (String) p;

                // Each report is null-guarded on its own. LOAD_CONFIG is closed at 1.0 before
                // VPN_CONNECT is opened at 0.0, so the reporter sees the phases in order.
                if (protocolChecker.progressConfig != null && protocolChecker.progressConfig.reporter != null) {
                    protocolChecker.progressConfig.reporter.reportPhase(DiagnosticsProgressPhase.LOAD_CONFIG, 1.0f);
                }

                if (protocolChecker.progressConfig != null && protocolChecker.progressConfig.reporter != null) {
                    protocolChecker.progressConfig.reporter.reportPhase(DiagnosticsProgressPhase.VPN_CONNECT, 0.0f);
                }

                // Hands the raw config string and the completion callback to the checker; this
                // branch always returns Unit.
                protocolChecker.checkWithConfig(protocol, loaded, onComplete);
                return Unit.INSTANCE;
            }
            default:
                // Only kind 0 is used.
                throw new IllegalArgumentException("ProtocolCheckAction kind " + kind);
        }
    }
}
