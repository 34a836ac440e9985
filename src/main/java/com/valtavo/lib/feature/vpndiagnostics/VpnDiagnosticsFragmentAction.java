/*
 * Zero-argument Kotlin action bound to one VpnDiagnosticsFragment, whose kind picks what a click
 * does. Kinds 1 to 4 do no work themselves: they hand a new action of kind 5, 8, 6 or 7 to
 * performAction, which decides when that inner action runs. The single-protocol kinds first offer
 * the protocol to tryHandleProtocol and call the presenter's checkProtocol only when it returns
 * false. Kind 6 tries a preloaded-config handler by name before checking all protocols.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import com.valtavo.lib.util.Protocol;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Click actions of {@link VpnDiagnosticsFragment}; {@code kind} selects the action.
 * Kinds 1-4 wrap kinds 5-8 in {@code performAction}; kinds 5, 7 and 8 check a
 * single protocol, kind 6 checks all protocols.
 */
public final class VpnDiagnosticsFragmentAction implements Function0<Unit> {

    public final int kind;
    public final VpnDiagnosticsFragment fragment;

    public VpnDiagnosticsFragmentAction(VpnDiagnosticsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                // Launches the fragment's result launcher with a null input and returns at once,
                // without waiting for a result.
                this.fragment.getStartServiceLauncher().launch(null);
                return Unit.INSTANCE;
            case 1: {
                VpnDiagnosticsFragment owner;
                (owner = this.fragment).stopVpnThen(new VpnDiagnosticsFragmentAction(owner, 5));
                return Unit.INSTANCE;
            }
            case 2: {
                VpnDiagnosticsFragment owner;
                (owner = this.fragment).stopVpnThen(new VpnDiagnosticsFragmentAction(owner, 8));
                return Unit.INSTANCE;
            }
            case 3: {
                VpnDiagnosticsFragment owner;
                (owner = this.fragment).stopVpnThen(new VpnDiagnosticsFragmentAction(owner, 6));
                return Unit.INSTANCE;
            }
            case 4: {
                VpnDiagnosticsFragment owner;
                (owner = this.fragment).stopVpnThen(new VpnDiagnosticsFragmentAction(owner, 7));
                return Unit.INSTANCE;
            }
            case 5: {
                VpnDiagnosticsFragment owner;
                Protocol protocol;
                // When tryHandleProtocol returns true, the presenter is not asked to check the
                // protocol.
                if (!(owner = this.fragment).checkWithPreloadedConfig(protocol = Protocol.OPENVPN)) {
                    owner.getPresenter().onCheckProtocolClicked(protocol);
                }
                return Unit.INSTANCE;
            }
            case 6: {
                VpnDiagnosticsFragment owner;
                // With usePreloadedConfig off, the full check always runs. With it on, the two
                // handler names are tried through invokeFirstAvailable with no arguments. A true
                // return skips checkAllProtocols, and a false return still runs it.
                boolean checkAll = (owner = this.fragment).getEmergencyPreloadOk();
                if (checkAll) {
                    // Falls back to a full check when no preloaded-config handler could be invoked.
                    checkAll = !owner.invokeFirstAvailable(new String[]{"onCheckAllProtocolsClickedWithPreloadedConfig", "onCheckAllProtocolsClickedUsingPreloadedConfig"}, new Object[0]);
                } else {
                    checkAll = true;
                }

                if (checkAll) {
                    owner.getPresenter().onCheckAllProtocolsClicked();
                }

                return Unit.INSTANCE;
            }
            case 7: {
                VpnDiagnosticsFragment owner;
                Protocol protocol;
                if (!(owner = this.fragment).checkWithPreloadedConfig(protocol = Protocol.WG)) {
                    owner.getPresenter().onCheckProtocolClicked(protocol);
                }
                return Unit.INSTANCE;
            }
            // Every kind above 7, not only 8, checks SS.
            default: {
                VpnDiagnosticsFragment owner;
                Protocol protocol;
                if (!(owner = this.fragment).checkWithPreloadedConfig(protocol = Protocol.SS)) {
                    owner.getPresenter().onCheckProtocolClicked(protocol);
                }

                return Unit.INSTANCE;
            }
        }
    }
}
