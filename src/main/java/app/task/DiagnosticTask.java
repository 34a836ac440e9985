/*
 * Kotlin Function0 whose kind picks how the connection diagnostic manager starts pinging its
 * remote targets. Each kind first stores the target count and an any-targets flag on the manager.
 * Kinds 0 and 1 ping only a non-empty list: kind 0 ends the diagnosis when the list is empty, and
 * kind 1 then does nothing. Kind 2 and every other value ping whether the list is empty or not.
 */
package app.task;

public final class DiagnosticTask implements kotlin.jvm.functions.Function0 {

    public final com.valtavo.lib.util.PingHelper helper;
    public final com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager;
    public final int kind;

    public DiagnosticTask(com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager, com.valtavo.lib.util.PingHelper helper, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.helper = helper;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager = this.manager;
                // The list is fetched once, so the count, the flag and the ping decision all come
                // from one list reference.
                java.util.ArrayList list = manager.getRemoteTargets();
                // On every path that pings, the count and the flag are written before
                // pingRemoteTargets is called.
                manager.reserveCheckCount = list.size();
                boolean hasProfiles = !list.isEmpty();
                manager.hasReserveTargets = hasProfiles;

                if (hasProfiles) {
                    manager.pingRemoteTargets(helper, false);
                } else {
                    // With no profiles there is nothing to ping, so the diagnosis ends as SUCCESS
                    // and notifyCompletion(false) is called.
                    manager.setState(com.valtavo.lib.troubleshooting.DiagnosticState.SUCCESS);
                    manager.notifyCompletion(false);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager2 = this.manager;
                java.util.ArrayList list2 = manager2.getRemoteTargets();
                manager2.reserveCheckCount = list2.size();
                boolean hasProfiles2 = !list2.isEmpty();
                manager2.hasReserveTargets = hasProfiles2;

                if (hasProfiles2) {
                    // Unlike kind 0, an empty list here leaves the state unchanged and sends no
                    // completion notice.
                    manager2.pingRemoteTargets(helper, false);
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager3 = this.manager;
                // Here getRemoteTargets is called twice and pingRemoteTargets runs even when the
                // list is empty, so the empty case is left to that method.
                manager3.reserveCheckCount = manager3.getRemoteTargets().size();
                manager3.hasReserveTargets = !manager3.getRemoteTargets().isEmpty();
                manager3.pingRemoteTargets(helper, false);
                return kotlin.Unit.INSTANCE;
            default:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager4 = this.manager;
                manager4.reserveCheckCount = manager4.getRemoteTargets().size();
                manager4.hasReserveTargets = !manager4.getRemoteTargets().isEmpty();
                manager4.pingRemoteTargets(helper, false);
                return kotlin.Unit.INSTANCE;
        }
    }
}
