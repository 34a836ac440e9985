/*
 * Listener for a remote config fetch. On completion it parses the returned config into the
 * diagnostic manager's reserve targets, then queues the callback on the manager's executor. On
 * failure it queues the callback without parsing, so the callback runs whatever the outcome.
 */
package app.task;

public final class ConfigFetchCallback implements com.services.RemoteConfigHelper.RemoteConfigHelperCompleteListener, com.services.RemoteConfigHelper.RemoteConfigHelperFailureListener {

    public final kotlin.jvm.functions.Function0 callback;
    public final com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager;

    public ConfigFetchCallback(com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager, kotlin.jvm.functions.Function0 callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onComplete(String config, Throwable error) {
        com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager = this.manager;
        // The error argument is ignored. Parsing runs on the listener's thread before the callback
        // is queued.
        manager.parseReserveUrls(config, manager.getRemoteTargets());
        manager.executor.execute(new CallbackRunnable(this.callback, 1));
    }

    @Override
    public final void onFailure(Throwable error) {
        com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager = this.manager;
        manager.executor.execute(new CallbackRunnable(this.callback, 0));
    }
}
