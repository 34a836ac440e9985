package app.task;

/**
 * The variants chosen by kind share the same setup and differ only in what happens when the
 * profile list is empty.
 */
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
                com.valtavo.lib.util.PingHelper tls2 = this.helper;
                java.util.ArrayList list = manager.profiles;
                // Count and flag are refreshed from the live list before the check, so the
                // manager's fields match what gets pinged.
                manager.profileCount = list.size();
                boolean hasProfiles = !list.isEmpty();
                manager.hasProfiles = hasProfiles;

                if (hasProfiles) {
                    manager.runPingCheck(tls2, false);
                } else {
                    // With no profiles there is nothing to ping, so the diagnosis ends as SUCCESS
                    // and finish(false) is called.
                    manager.setState(com.valtavo.lib.troubleshooting.DiagnosticState.SUCCESS);
                    manager.finish(false);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager2 = this.manager;
                com.valtavo.lib.util.PingHelper tls3 = this.helper;
                java.util.ArrayList list2 = manager2.profiles;
                manager2.profileCount = list2.size();
                boolean hasProfiles2 = !list2.isEmpty();
                manager2.hasProfiles = hasProfiles2;

                // Unlike kind 0, an empty list here leaves the state untouched and nothing further
                // happens.
                if (hasProfiles2) {
                    manager2.runPingCheck(tls3, false);
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager3 = this.manager;
                com.valtavo.lib.util.PingHelper tls1 = this.helper;
                manager3.profileCount = manager3.profiles.size();
                manager3.hasProfiles = !manager3.profiles.isEmpty();
                // Kinds 2 and above ping unconditionally, even with an empty profile list.
                manager3.runPingCheck(tls1, false);
                return kotlin.Unit.INSTANCE;
            default:
                com.valtavo.lib.troubleshooting.ConnectionDiagnosticManager manager4 = this.manager;
                com.valtavo.lib.util.PingHelper tls = this.helper;
                manager4.profileCount = manager4.profiles.size();
                manager4.hasProfiles = !manager4.profiles.isEmpty();
                manager4.runPingCheck(tls, false);
                return kotlin.Unit.INSTANCE;
        }
    }
}
