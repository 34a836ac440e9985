/*
 * Kotlin one-argument callback used when a protocol check cannot load its config. The argument is
 * the Throwable, which is logged with the protocol and server IP before the status callback is
 * told the check failed.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import android.util.Log;

import com.valtavo.lib.util.Protocol;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/**
 * {@link Function1} fired when a protocol check cannot load its config.
 * It logs the error, clears the progress reporter's current phase and invokes
 * the status callback with a FAILED status and the error message.
 */
public final class ConfigLoadFailureHandler implements Function1 {

    public final Protocol protocol;
    public final String serverIp;
    public final VpnProtocolChecker checker;
    public final Function3 callback;

    public ConfigLoadFailureHandler(VpnProtocolChecker checker, Protocol protocol, String serverIp, Function3 callback) {
        this.protocol = protocol;
        this.serverIp = serverIp;
        this.checker = checker;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object p) {
        Throwable error = (Throwable) p;
        Log.e("VpnDiagnostics", "checkProtocol: Failed to load config for protocol=" + this.protocol + ", serverIp=" + serverIp, error);
        // Only the phase field is reset and no progress value is reported. Nothing happens here
        // when the checker has no progress config or no reporter.
        if (this.checker.progressConfig != null && this.checker.progressConfig.reporter != null) {
            this.checker.progressConfig.reporter.currentPhase = null;
        }

        // A Throwable without a message, such as an exception built with no text, yields "Failed
        // to load config". The third callback argument is always null.
        callback.invoke(VpnProtocolChecker.ProtocolCheckStatus.FAILED, error.getMessage() != null ? error.getMessage() : "Failed to load config", null);
        return Unit.INSTANCE;
    }
}
