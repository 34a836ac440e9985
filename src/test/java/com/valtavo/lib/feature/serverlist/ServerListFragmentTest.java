/*
 * Starts the main screen with a callback that edits the backend data before it is used. The
 * callback gives the three servers in group "22" their pings and points one server's flag_url at a
 * PNG written into the app's files directory, so the flag loads without network. The test then
 * opens the list from the banner button and checks each attached row's name, ping, mark and flag.
 */
package com.valtavo.lib.feature.serverlist;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valtavo.lib.MainScreenRun;
import com.valtavo.lib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server list opened from the dashboard shows the servers of the backend's data file with
 * flag, name, ping and FREE / PRO mark, fastest first (the sort-by-ping setting is on by default).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {
    private MainScreenRun run;

    @After
    public void tearDown() {
        if (run != null) run.stop();
    }

    @Test
    public void listShowsTheDataFileServersFastestFirst() throws Exception {
        // The 4×3 PNG exists only to give the flag loader a real image file.
        File flag = new File(RuntimeEnvironment.getApplication().getFilesDir(), "flag_de.png");
        try (FileOutputStream out = new FileOutputStream(flag)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run = MainScreenRun.start(RuntimeEnvironment.getApplication(), data -> {
            JsonArray servers = data.getAsJsonObject("servers_list").getAsJsonObject("22").getAsJsonArray("servers");
            // Pings go by array index: 40 to index 0, 10 to index 1 and 25 to index 2. The
            // expected order "Local Pro", "Local Free 2", "Local Free" with 10, 25 and 40 ms
            // therefore means index 1 is the PRO server.
            int[] pings = {40, 10, 25};
            for (int i = 0; i < servers.size(); i++) servers.get(i).getAsJsonObject().addProperty("ping", pings[i]);
            // Only the server that gets 10 ms receives a flag, so after sorting the first row has
            // a drawable and the second has none.
            JsonObject pro = servers.get(1).getAsJsonObject();
            pro.addProperty("flag_url", flag.getPath());
        });

        run.tap(R.id.serverBannerButton);
        // The rows appear only after the list fragment binds its data, so the test waits for all
        // three.
        assertTrue(run.settleUntil(() -> rows().size() == 3));
        List<View> rows = rows();
        assertEquals(List.of("Local Pro", "Local Free 2", "Local Free"), texts(rows, R.id.server_name));
        assertEquals(List.of("10 ms", "25 ms", "40 ms"), texts(rows, R.id.server_ping));
        assertEquals(List.of("PRO", "FREE", "FREE"), texts(rows, R.id.server_mark));
        // The flag is set asynchronously, so the test waits for it instead of reading it right
        // away.
        assertTrue(run.settleUntil(() -> ((ImageView) rows().get(0).findViewById(R.id.server_flag)).getDrawable() != null));
        assertNotNull(((ImageView) rows().get(0).findViewById(R.id.server_flag)).getDrawable());
        assertNull(((ImageView) rows().get(1).findViewById(R.id.server_flag)).getDrawable());
    }

    private List<View> rows() {
        RecyclerView list = run.activity.findViewById(R.id.server_list);
        List<View> rows = new ArrayList<>();
        if (list == null) return rows;
        // Only attached children are collected; an empty list means the list is not on screen yet.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return texts;
    }
}
