/*
 * Main-thread runnable that applies one finished protocol check to the presenter and its view,
 * then advances the presenter's check queue. It drops itself when the view is detached or when
 * checkGeneration no longer equals the version captured at creation. A result from an abandoned
 * run therefore reaches neither the view nor the queue.
 */
package com.valtavo.lib.feature.vpndiagnostics;

import com.valtavo.lib.util.Protocol;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * A {@link Runnable} that delivers a protocol's check result to the diagnostics view.
 *
 * The presenter stores the detailed result, computes a rating via
 * {@link ProtocolRatingCalculator}, and forwards the result to the diagnostics view
 * through {@code VpnDiagnosticsView.showProtocolResult(Protocol, status, message, detailed,
 * rating)}.
 */
public final class ProtocolResultUpdate implements Runnable {

    public final VpnDiagnosticsPresenterImpl presenter;
    /** Check generation this result belongs to; results of other generations are ignored. */
    public final int version;
    public final Protocol protocol;
    public final VpnProtocolChecker.DetailedStatus detailedStatus;
    public final VpnProtocolChecker.ProtocolCheckStatus status;
    public final String message;

    public ProtocolResultUpdate(
            VpnDiagnosticsPresenterImpl presenter,
            int version,
            Protocol protocol,
            VpnProtocolChecker.DetailedStatus detailedStatus,
            VpnProtocolChecker.ProtocolCheckStatus status,
            String message) {
        this.presenter = presenter;
        this.version = version;
        this.protocol = protocol;
        this.detailedStatus = detailedStatus;
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        // Returning early also skips runNextCheck. A detached view or a stale generation leaves
        // checkRunning and currentProtocol unchanged.
        if (!presenter.isViewAttached()) {
            return;
        }
        if (this.version != presenter.checkId) {
            return;
        }

        Map<Protocol, VpnProtocolChecker.DetailedStatus> results = presenter.protocolResults;
        Protocol protocol = this.protocol;
        VpnProtocolChecker.DetailedStatus detailed = this.detailedStatus;
        Float rating;
        // A null detailed status stores nothing and sends a null rating. Otherwise the result is
        // stored first, so the rating is computed over this protocol together with earlier
        // results.
        if (detailed == null) {
            rating = null;
        } else {
            results.put(protocol, detailed);

            rating = ProtocolRatingCalculator.calculateRating(protocol, detailed, MapsKt.toMap(results));
        }

        // The view receives the original status and message even when no rating could be computed.
        presenter.view.updateProtocolStatus(this.protocol, this.status, this.message, this.detailedStatus, rating);


        // The running flag and current protocol are cleared before updateView, which therefore
        // shows no check in progress.
        presenter.checkInProgress = false;
        presenter.currentProtocol = null;
        presenter.updateView();
    }
}
