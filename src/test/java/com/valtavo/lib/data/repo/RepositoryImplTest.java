/*
 * Exercises the repository as AppModule assembles it, against a local backend started before each
 * test and the module's Room database. setUp starts the server, then builds the HTTP client, API
 * service, preferences and DAOs from one module instance. The tests then read results back through
 * the DAOs of that same database. tearDown stops the server, closes the database and resets
 * App.firestoreFallback and the Firebase instances, so one test's static state never reaches the
 * next. The cases cover server list storage, per-address status updates, the one-minute
 * ad-settings cache, the single retry on a bodiless server error and licence refusal.
 */
package com.valtavo.lib.data.repo;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.valtavo.backend.LocalApiServer;
import com.valtavo.lib.App;
import com.valtavo.lib.Preferences;
import com.valtavo.lib.RunSetup;
import com.valtavo.lib.SettingPreferences;
import com.valtavo.lib.data.local.VpnDB;
import com.valtavo.lib.data.pojo.AdSettings;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;
import com.valtavo.lib.injection.AppModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The repository as the Dagger graph builds it (AppModule), over the local backend and the document store. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryImplTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalApiServer server;
    private VpnDB db;
    private Repository repository;
    private SettingPreferences settings;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server from this @Before, and tearDown stops it.
        server = RunSetup.start(app);
        AppModule module = new AppModule();
        Context context = module.provideContext((App) app);
        Preferences preferences = module.providePreferences(context);
        OkHttpClient client = module.provideOkHttpClient();
        db = module.provideVpnDB(context);
        // The repository gets the DAOs of the same db the tests query, so whatever it stores is
        // visible through db.getVpnDao().
        repository = module.provideRepository(context, module.provideApiService(client, new Gson(), preferences),
                db.getVpnDao(), db.getHistoryDao(), preferences, client);
        // A separate SettingPreferences over the same context; the tests write ad settings and the
        // force key through it and expect the repository to read them.
        settings = new SettingPreferences(context, new Gson());
    }

    @After
    public void tearDown() {
        server.stop();
        db.close();
        App.firestoreFallback = false;
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Keeps the list's order, so comparing two results of this also checks that both lists come
     * back in the same order.
     */
    private static List<String> ips(List<Server> servers) {
        List<String> ips = new ArrayList<>();
        for (Server server : servers) ips.add(server.getIp());
        return ips;
    }

    @Test
    public void serverListFromBackendIsStoredInRoomAndReadBackThroughDao() {
        // Room refuses queries on the main thread by default, hence subscribeOn(io) before
        // blocking; blockingFirst takes only the first emission.
        List<Server> loaded = repository.loadServers(false).subscribeOn(Schedulers.io()).blockingFirst();

        assertEquals(3, loaded.size());
        // The stored rows are read under the "openvpn" type and must match the loaded list address
        // for address, in order.
        assertEquals(ips(loaded), ips(db.getVpnDao().getServers("openvpn").subscribeOn(Schedulers.io()).blockingGet()));
    }

    @Test
    public void statusUpdateThroughDaoChangesOnlyTheServerWithThatAddress() {
        Map<String, Status> expected = new HashMap<>();
        for (Server server : repository.loadServers(false).subscribeOn(Schedulers.io()).blockingFirst()) {
            expected.put(server.getIp(), server.getStatus());
        }
        String ip = expected.keySet().iterator().next();
        // Flips the chosen server's status: PRO becomes FREE, and any other status, FREE included,
        // becomes PRO.
        Status other = expected.get(ip) == Status.PRO ? Status.FREE : Status.PRO;
        expected.put(ip, other);

        // updateStatus takes the enum's name and the address; the Completable moves the write off
        // the main thread.
        Completable.fromAction(() -> db.getVpnDao().updateStatus(other.name(), ip)).subscribeOn(Schedulers.io()).blockingAwait();
        Map<String, Status> stored = new HashMap<>();
        for (Server server : db.getVpnDao().getServers("openvpn").subscribeOn(Schedulers.io()).blockingGet()) {
            stored.put(server.getIp(), server.getStatus());
        }
        // Comparing the whole map shows the one address changed and every other server kept its
        // status.
        assertEquals(expected, stored);
    }

    @Test
    public void cachedAdSettingsServeForAMinuteThenTheBackendIsAskedAgain() {
        settings.saveAdSettings(new Gson().fromJson("{\"minVersion\":\"7.7.7\"}", AdSettings.class));
        // Read straight after saving, so the cached 7.7.7 is served with no backend call.
        assertEquals("7.7.7", repository.getCachedAdSettings().blockingGet().getMinVersion());

        // Moves the stored update time 61 s back, just past the one-minute window; commit writes
        // it before the next read.
        settings.prefs.edit().putLong("key_last_update", System.currentTimeMillis() - 61000L).commit();
        App.adSettingsFresh = false;
        // Both the timestamp and App.adSettingsFresh are reset first, and the answer must now be
        // the backend's 1.0.0.
        assertEquals("1.0.0", repository.getCachedAdSettings().subscribeOn(Schedulers.io()).blockingGet().getMinVersion());
    }

    @Test
    public void serverErrorWithoutAReadableBodyIsRetriedOnceThenPassedOn() {
        // The retry flag is static, so it is cleared before and after this test.
        App.apiErrorRetried = false;
        // A one-element array, because the lambda cannot assign a local int.
        int[] attempts = {0};
        // The backend answers 500 with an empty body; it would answer from the eleventh request on.
        Single<String> request = ((RepositoryImpl) repository).retryRequest(() -> ++attempts[0] > 10 ? Single.just("answer")
                : Single.error(new HttpException(Response.error(500, ResponseBody.create(null, "")))));

        assertThrows(HttpException.class, request::blockingGet);
        // One try and one retry: the supplier would need 11 calls to succeed, so the second
        // failure is passed on as an HttpException.
        assertEquals(2, attempts[0]);
        App.apiErrorRetried = false;
    }

    @Test
    public void licenceCheckRefusesMissingAndExpiredCodes() throws Exception {
        App.firestoreFallback = true;
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "firestore.json"))) {
            // expires_at is in epoch seconds and set 60 s in the past, so "OLD" is present but
            // expired.
            writer.write("{\"shortcodes\":{\"OLD\":{\"expires_at\":" + (System.currentTimeMillis() / 1000L - 60) + "}}}");
        }
        settings.saveForceKey("NONE");
        // "NONE" is not among the stored codes, so the check answers false.
        assertFalse(repository.checkLicense().subscribeOn(Schedulers.io()).blockingGet());

        settings.saveForceKey("OLD");
        assertFalse(repository.checkLicense().subscribeOn(Schedulers.io()).blockingGet());

        settings.saveForceKey("");
        assertTrue(repository.checkLicense().blockingGet());
    }
}
