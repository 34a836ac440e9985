/*
 * Packs a deferred call into a Runnable: the kind code in a picks one of twelve branches, and b, c
 * and d_2 are cast to whatever that branch expects. Most branches only forward to a static helper
 * or a listener. Kind 8 is the exception: it resolves a VPN profile for an OpenVPNService,
 * prepares an OpenVPN executable and command line, winds down any previous run, binds a management
 * socket, and starts new management and process threads. If the objects don't match the kind, the
 * ClassCastException surfaces only when run executes.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.profileinstaller.DeviceProfileWriter;
import androidx.work.impl.WorkerStoppedException;
import androidx.work.multiprocess.IWorkManagerImplCallback;
import androidx.work.multiprocess.ListenableCallback;
import androidx.work.multiprocess.ListenableWorkerImpl;

import app.refresh.FileNames;

import com.inmobi.media.Ej;
import com.inmobi.media.ib;
import com.inmobi.media.t2;
import com.valtavo.lib.feature.paywall.ProOffersFragment;
import com.valtavo.lib.feature.vpndiagnostics.DiagnosticsProgressCheckConfig;
import com.valtavo.lib.feature.vpndiagnostics.DiagnosticsProgressPhase;
import com.valtavo.lib.feature.vpndiagnostics.DiagnosticsProgressReporter;
import com.valtavo.lib.feature.vpndiagnostics.VpnProtocolChecker;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.NativeUtils;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;
import de.blinkt.openvpn.core.OpenVpnManagementThread;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import kotlinx.coroutines.Job;

/** Runs one of several deferred actions, selected by {@code a}. */
public final class j implements Runnable {

    /**
     * Kind code read by run; 0 to 10 select explicit branches, and every other value, negative
     * included, falls to the default branch.
     */
    public final int a;

    /**
     * Int argument passed on by each branch; in kind 8 it is the start id given to stopSelf, in
     * kind 5 a list index, and in kind 7 it is incremented before use.
     */
    public final int c;

    /**
     * Second object argument, cast per branch to a result, exception, listener, Intent, Bitmap and
     * so on; kind 8 tolerates a null Intent here.
     */
    public final Object d_2;

    /**
     * Receiver of the branch, cast in run to the type its kind expects.
     */
    public final Object b;

    /**
     * Arguments are stored unchecked; their types must match the kind, or run throws
     * ClassCastException.
     */
    public j(
            Object target,
            int arg,
            Object value,
            int kind) {
        this.a = kind;
        this.b = target;
        this.c = arg;
        this.d_2 = value;
    }

    /**
     * Fills the same fields as the other constructor with the object and int parameters swapped,
     * so both argument orders exist as distinct overloads.
     */
    public j(
            Object target,
            Object value,
            int arg,
            int kind) {
        this.a = kind;
        this.b = target;
        this.d_2 = value;
        this.c = arg;
    }

    @Override
    public void run() {
        switch (this.a) {
            case 0:
                // Hands the registry, c and the synchronous result to the registry's static d;
                // kind 1 does the same with a send-intent exception through c.
                ComponentActivity$activityResultRegistry$1.d(
                        (ComponentActivity$activityResultRegistry$1) this.b,
                        this.c,
                        (ActivityResultContract.SynchronousResult) this.d_2);
                return;
            case 1:
                ComponentActivity$activityResultRegistry$1.c(
                        (ComponentActivity$activityResultRegistry$1) this.b,
                        this.c,
                        (IntentSender.SendIntentException) this.d_2);
                return;
            case 2:
                DrmSessionEventListener.EventDispatcher eventDispatcher =
                        (DrmSessionEventListener.EventDispatcher) this.b;
                DrmSessionEventListener listener = (DrmSessionEventListener) this.d_2;
                int state = this.c;
                // Window index and media period id are read from the dispatcher when this runs,
                // not when it was built, and c goes last to the listener.
                int windowIndex = eventDispatcher.a;
                MediaSource.MediaPeriodId mediaPeriodId = eventDispatcher.b;
                listener.E(windowIndex, mediaPeriodId, state);
                return;
            case 3:
                DeviceProfileWriter deviceProfileWriter = (DeviceProfileWriter) this.b;
                // Calls b on the writer's field b with c and d_2 unchanged.
                deviceProfileWriter.b.b(this.c, this.d_2);
                return;
            case 4:
                Job job = (Job) this.b;
                int stopReason = this.c;
                IWorkManagerImplCallback iWorkManagerImplCallback = (IWorkManagerImplCallback)
                        this.d_2;
                byte[] response = ListenableWorkerImpl.h;
                // The job is cancelled with a WorkerStoppedException carrying c before the
                // callback receives ListenableWorkerImpl.h, so the reply follows the cancellation
                // request.
                job.cancel(new WorkerStoppedException(stopReason));
                ListenableCallback.ListenableCallbackRunnable.b(
                        iWorkManagerImplCallback, ListenableWorkerImpl.h);
                return;
            case 5:
                ArrayList benefitsContainers = (ArrayList) this.b;
                int index = this.c;
                TextView textView = (TextView) this.d_2;
                ProOffersFragment.Companion companion =
                        ProOffersFragment.Companion;
                ((View) benefitsContainers.get(index)).setVisibility(8);
                textView.setText(textView.getText());
                return;
            case 6:
                DiagnosticsProgressReporter reporter =
                        (DiagnosticsProgressReporter) this.b;
                int progressValue = this.c;
                DiagnosticsProgressPhase progress =
                        (DiagnosticsProgressPhase) this.d_2;
                // Passes the reporter's own progressConfig, not a stored object, along with c and
                // the phase.
                reporter.onProgress.invoke(progressValue, progress, reporter.progressConfig);
                return;
            case 7:
                VpnProtocolChecker vpnProtocolChecker = (VpnProtocolChecker) this.b;
                int flags = VpnProtocolChecker.flags;
                // Restarts the check with c plus one: a j built with c = 2 calls startCheck(3,
                // config).
                vpnProtocolChecker.startCheck(
                        this.c + 1,
                        (DiagnosticsProgressCheckConfig) this.d_2);
                return;
            case 8:
                boolean serviceFlag = OpenVPNService.H;
                final OpenVPNService openVPNService = (OpenVPNService) this.b;
                final Intent data = (Intent) this.d_2;
                final int startId = this.c;
                // An Intent carrying package-prefixed profile extras takes precedence, and a
                // missing profileVersion reads as 0; this path skips the fallbacks and the
                // diagnostics start below.
                if (data != null
                        && data.hasExtra(openVPNService.getPackageName() + ".profileUUID")) {
                    final String stringExtra =
                            data.getStringExtra(openVPNService.getPackageName() + ".profileUUID");
                    final int intExtra =
                            data.getIntExtra(
                                    openVPNService.getPackageName() + ".profileVersion", 0);
                    openVPNService.f =
                            ProfileManager.a(
                                    openVPNService, intExtra, 100, stringExtra);
                } else {
                    // Otherwise the profile saved under lastConnectedProfile is tried first; with
                    // no saved entry, f stays null.
                    final String string =
                            Preferences.a(openVPNService).getString("lastConnectedProfile", null);
                    openVPNService.f =
                            string
                                    != null
                                    ? ProfileManager.a(openVPNService, 0, 10, string)
                                    : null;
                    VpnStatus.l(2132018061);
                    if (openVPNService.f == null) {
                        // The ProfileManager singleton in ProfileManager.b is created and given
                        // the service only on first use, before the alwaysOnVpn entry is looked
                        // up.
                        if (ProfileManager.b == null) {
                            ProfileManager profileManager = new ProfileManager();
                            ProfileManager.b = profileManager;
                            profileManager.e(openVPNService);
                        }
                        openVPNService.f =
                                ProfileManager.b(
                                        Preferences.a(openVPNService)
                                                .getString("alwaysOnVpn", null));
                        if (openVPNService.f == null) {
                            // stopSelf(startId) stops the service only if startId is its most
                            // recent start request, so a newer start is not cancelled by this one.
                            openVPNService.stopSelf(startId);
                            return;
                        }
                    }
                    VpnProfile vpnProfile = openVPNService.f;
                    int profileType = vpnProfile.a;
                    // For profile types 2 and 7 with no n0 value, a DiagnosticsTask of kind 9 runs
                    // on its own thread while startup continues here.
                    if ((profileType == 2 || profileType == 7) && vpnProfile.n0 == null) {
                        final com.valtavo.lib.feature.vpndiagnostics.DiagnosticsTask task =
                                new com.valtavo.lib.feature.vpndiagnostics.DiagnosticsTask(
                                        9, vpnProfile, openVPNService);
                        new Thread(task).start();
                    }
                }
                final VpnProfile activeProfile = openVPNService.f;
                // Needed because the Intent path can also leave f null.
                if (activeProfile == null) {
                    openVPNService.stopSelf(startId);
                    return;
                }
                // Saving lastConnectedProfile and setting ProfileManager.c are best effort: any
                // exception is dropped, and startup continues.
                try {
                    final SharedPreferences prefs = Preferences.a(openVPNService);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastConnectedProfile", activeProfile.k());
                    editor.apply();
                    ProfileManager.c = activeProfile;
                } catch (Exception ignored) {
                }
                try {
                    if (openVPNService.f.k() != null) {
                        VpnStatus.v(openVPNService.f.k());
                    }
                } catch (Exception ignored) {
                }
                try {
                    // A failure in q is logged as a config-file error, r is called, and the start
                    // ends before any executable or thread is touched.
                    openVPNService.f.q(openVPNService);
                } catch (Exception e) {
                    VpnStatus.k("Error writing config file", e);
                    openVPNService.r();
                    return;
                }
                String canonicalPath;
                final String nativeLibraryDir =
                        openVPNService.getApplicationInfo().nativeLibraryDir;
                try {
                    // The canonical cache path is later handed to the process thread; on
                    // IOException the literal /tmp is used instead.
                    canonicalPath =
                            openVPNService.getApplication().getCacheDir().getCanonicalPath();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    canonicalPath = "/tmp";
                }
                final Vector vector = new Vector<>();
                String nativeAbi = NativeUtils.a();
                String cvault;
                // Below API 28 the executable is copied from assets into the cache; from 28 on,
                // the packaged libovpnexec.so in the native library directory is used directly.
                if (Build.VERSION.SDK_INT < 28) {
                    String[] abis = Build.SUPPORTED_ABIS;
                    Arrays.toString(abis);
                    // When NativeUtils.a() differs from the first supported ABI, the mismatch is
                    // logged and only that one ABI is tried.
                    if (!nativeAbi.equals(abis[0])) {
                        VpnStatus.q(
                                2132017185, Arrays.toString(abis), nativeAbi);
                        abis = new String[]{nativeAbi};
                    }
                    final int length = abis.length;
                    int abiIndex = 0;
                    // Use the first ABI whose bundled OpenVPN binary is present or can be extracted
                    while (true) {
                        if (abiIndex < length) {
                            final String abi = abis[abiIndex];
                            final File file =
                                    new File(
                                            openVPNService.getCacheDir(),
                                            FileNames.concat("c_pie_openvpn.", abi));
                            // An existing executable copy is reused; otherwise this ABI's asset is
                            // copied in 4096-byte chunks until read stops returning data, then
                            // marked executable. Example: ABIs [arm64-v8a, armeabi-v7a] with no
                            // arm64-v8a asset fall through to armeabi-v7a.
                            if (!file.exists() || !file.canExecute()) {
                                final InputStream input;
                                try {
                                    input = openVPNService.getAssets().open("pie_openvpn." + abi);
                                } catch (IOException e1) {
                                    VpnStatus.m("Failed getting assets for architecture " + abi);
                                    abiIndex++;
                                    continue;
                                }
                                // The asset stream is closed when the copy ends, whether it
                                // succeeds or fails.
                                try (input) {
                                    final FileOutputStream fileOutputStream =
                                            new FileOutputStream(file);
                                    final byte[] buffer = new byte[4096];
                                    for (int read = input.read(buffer);
                                            read > 0;
                                            read = input.read(buffer)) {
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                    fileOutputStream.close();
                                    final boolean executable = file.setExecutable(true);
                                    if (!executable) {
                                        VpnStatus.j(
                                                "Failed to make OpenVPN executable");
                                        abiIndex++;
                                        continue;
                                    }
                                } catch (IOException e2) {
                                    VpnStatus.k(null, e2);
                                    abiIndex++;
                                    continue;
                                }
                            }
                            cvault = file.getPath();
                            break;
                        } else {
                            // Reached only after every ABI has failed to open, copy or become
                            // executable.
                            throw new RuntimeException(
                                    "Cannot find any executable for this device's"
                                            + " ABIs "
                                            + Arrays.toString(abis));
                        }
                    }
                } else {
                    cvault = new File(
                            openVPNService.getApplicationInfo().nativeLibraryDir,
                            "libovpnexec.so")
                            .getPath();
                }
                // The command line is the executable path, then --config, then android.conf in the
                // cache directory.
                vector.add(cvault);
                vector.add("--config");
                vector.add(openVPNService.getCacheDir().getAbsolutePath() + "/android" +
                        ".conf");
                final String[] vectorToStringArray =
                        (String[]) vector.toArray(new String[0]);
                // m stays true while the previous run is wound down: if an old management thread
                // exists, its process thread's g is set, and a true o.k() adds a 1 s pause.
                openVPNService.m = true;
                if (openVPNService.o != null) {
                    if (openVPNService.v != null) {
                        openVPNService.v.g = true;
                    }
                    if (openVPNService.o.k()) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                }
                // The old process thread is interrupted under lock d, the same lock that guards
                // assigning and starting e below, and then given another 1 s.
                synchronized (openVPNService.d) {
                    final Thread processThread = openVPNService.e;
                    if (processThread != null) {
                        processThread.interrupt();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
                openVPNService.m = false;
                final OpenVpnManagementThread openVpnManagementThread =
                        new OpenVpnManagementThread(openVPNService.f, openVPNService);
                final String socketPath =
                        openVPNService.getCacheDir().getAbsolutePath() + "/mgmtsocket";
                openVpnManagementThread.i = new LocalSocket();
                // Binding at the filesystem socket path is tried up to 8 times with a 300 ms pause
                // after each failure, about 2.4 s at most; a successful bind ends the loop early.
                int maxWait = 8;
                while (maxWait > 0 && !openVpnManagementThread.i.isBound()) {
                    try {
                        openVpnManagementThread.i.bind(new LocalSocketAddress(socketPath,
                                LocalSocketAddress.Namespace.FILESYSTEM));
                    } catch (IOException e3) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException ignored) {
                        }
                        maxWait--;
                    }
                }
                try {
                    // Wraps the bound descriptor in a server socket; on failure the error is
                    // logged, r is called, and the method returns before any thread starts.
                    openVpnManagementThread.f =
                            new LocalServerSocket(
                                    openVpnManagementThread.i.getFileDescriptor());
                } catch (IOException e4) {
                    VpnStatus.k(null, e4);
                    openVPNService.r();
                    return;
                }
                // o is replaced only after the new management thread is started, so the teardown
                // steps above in this run saw the previous one.
                new Thread(openVpnManagementThread, "OpenVPNManagementThread").start();
                openVPNService.o = openVpnManagementThread;
                VpnStatus.m("started Socket Thread");
                // The process thread gets the argv, native library directory, cache path and
                // service, and is kept in v so a later start can set its g flag.
                final OpenVPNThread openVPNThread = new OpenVPNThread();
                openVPNThread.g = false;
                openVPNThread.a = vectorToStringArray;
                openVPNThread.c = nativeLibraryDir;
                openVPNThread.d_2 = canonicalPath;
                openVPNThread.e = openVPNService;
                openVPNService.v = openVPNThread;
                synchronized (openVPNService.d) {
                    // Assigned and started under lock d, so another start's interrupt step sees
                    // either the old thread or the fully started new one.
                    openVPNService.e = new Thread(openVPNThread, "OpenVPNProcessThread");
                    openVPNService.e.start();
                }
                // Posted to the main looper, so de.blinkt.openvpn.core.a_2 with kind 1 runs on the
                // main thread.
                new Handler(openVPNService.getMainLooper()).post(
                        new de.blinkt.openvpn.core.a_2(openVPNService, 1));
                return;
            case 9:
                // Forwards the target, Bitmap and c to the static helper a of
                // com.vungle.ads.internal.util.i.
                com.vungle.ads.internal.util.i.a(
                        (com.vungle.ads.internal.util.j) this.b, (Bitmap) this.d_2, this.c);
                return;
            case 10:
                // Kind 10 and the default branch pass c last to the static a of ib or t2, with d_2
                // cast to ib in one and to Ej in the other.
                ib.a((Ej) this.b, (ib) this.d_2, this.c);
                return;
            default:
                t2.a((t2) this.b, (Ej) this.d_2, this.c);
                return;
        }
    }
}
