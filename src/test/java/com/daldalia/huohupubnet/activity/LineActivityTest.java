/*
 * Robolectric tests of LineActivity's three pages: all lines with area, province and city filters,
 * search and sorts; favourites; and recent lines. Each test starts a VendorServer, creates an
 * account, and points the app's user name and second domain at it, then imports the server's
 * default line file into ServerDbHelper unless it tests refreshing. The helpers run the main
 * looper after every UI action, read the host names an adapter holds, and find the row view for a
 * host so tests can click it, long-press it or tap its star and delete icons. The tall screen
 * qualifier gives the lists room, so the rows that row() looks up are laid out as child views.
 */
package com.daldalia.huohupubnet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.ping.PingRunner;
import com.daldalia.huohupubnet.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vendorserver.VendorServer;

import static com.daldalia.huohupubnet.activity.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The line chooser: LineActivity with all lines, favourites and recent lines. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LineActivityTest {
    VendorServer server = new VendorServer();
    AppController app = (AppController) RuntimeEnvironment.getApplication();
    ServerDbHelper db = new ServerDbHelper(app);
    LineActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.createAccount("alice", "secret1", "13800138000");
        app.setUserName("alice");
        // Points the app's second domain at the local server, so requests that use it reach this
        // test's server.
        app.setSys2DomainName("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void importLines() throws Exception {
        // Each line of the file becomes one stored line, in the same comma-separated form as the
        // records written out in the tests below.
        db.insertServers(Files.readAllLines(Paths.get(VendorServer.DEFAULT_LINES)));
    }

    void open() {
        activity = Robolectric.buildActivity(LineActivity.class).setup().get();
        // Runs work the activity posted while it started, so the lists are filled before the test
        // reads them.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    <T extends Fragment> T page(Class<T> type) {
        // Finds the page by fragment type among those the activity holds; a page that has not been
        // created fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    List<String> names(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        // Reads the adapter, not the child views, so rows that are off screen are counted too, in
        // list order.
        for (int i = 0; i < list.getCount(); i++) names.add(((ServerLine) list.getItemAtPosition(i)).getHostName());
        return names;
    }

    View row(int listId, String host) {
        ListView list = activity.findViewById(listId);
        // The child index is the adapter position minus the first visible position; it returns
        // null when the row is not laid out, and a host that is missing gives position -1.
        idle();
        return list.getChildAt(names(listId).indexOf(host) - list.getFirstVisiblePosition());
    }

    void clickRow(int listId, String host) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(row(listId, host), names(listId).indexOf(host), 0);
        idle();
    }

    /** Long-press a row and pick an item of its context menu (0 copy, 1 ping). */
    void menu(String host, int item) {
        // The long-press opens an AlertDialog whose list items are the menu entries; the item
        // index doubles as the id.
        row(R.id.llinelist, host).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    void select(int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            ServerLine l = (ServerLine) spinner.getItemAtPosition(i);
            // Matches the area's short name, the province or the city, so one helper serves all
            // three spinners.
            if (Arrays.asList(l.getCountryShort(), l.getProvinceName(), l.getCityName()).contains(text)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void choosingByAreaProvinceAndCityStoresTheSelection() throws Exception {
        importLines();
        open();
        // Area HD narrows the list to four lines, and the province then narrows it to the two in
        // that province.
        select(R.id.larealist, "HD");
        assertEquals(Arrays.asList("sh-dx-01", "sh-lt-01", "js-nj-dx-01", "js-sz-dx-01"), names(R.id.llinelist));
        select(R.id.lprovincespinner, "江苏");
        assertEquals(Arrays.asList("js-nj-dx-01", "js-sz-dx-01"), names(R.id.llinelist));
        select(R.id.lcityspinner, "苏州");
        // a row recycled from the highlighted city shows plain as row 0
        Spinner cities = activity.findViewById(R.id.lcityspinner);
        // Builds the row for the highlighted city, then hands it back as the recycled view for row
        // 0, whose background must be reset to white.
        View highlighted = cities.getAdapter().getView(cities.getSelectedItemPosition(), null, cities);
        assertEquals(android.graphics.Color.WHITE, ((android.graphics.drawable.ColorDrawable)
                cities.getAdapter().getView(0, highlighted, cities).getBackground()).getColor());
        clickRow(R.id.llinelist, "js-sz-dx-01");
        assertTrue(activity.isFinishing());
        // Reloads the selection from storage, so the check covers what was saved, not only what is
        // in memory.
        app.loadSelection();
        assertEquals("js-sz-dx-01", app.getSelectedLineName());
        assertEquals("HD", AppSettings.getSelectAreaName());
    }

    @Test
    public void searchAndSorts() throws Exception {
        importLines();
        open();
        ((EditText) activity.findViewById(R.id.lfindedit)).setText("dx");
        activity.findViewById(R.id.lfindimg).performClick();
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-gz-dx-02", "gd-sz-dx-01", "gd-dx-auto", "gx-nn-dx-01"), names(R.id.llinelist));
        // After the search for "dx" the line sort puts the five lines in descending name order.
        activity.findViewById(R.id.ldisplaylineimg).performClick();
        assertEquals(Arrays.asList("gx-nn-dx-01", "gd-sz-dx-01", "gd-gz-dx-02", "gd-gz-dx-01", "gd-dx-auto"), names(R.id.llinelist));
        activity.findViewById(R.id.ldisplayrateimg).performClick();
        assertEquals("gd-sz-dx-01", names(R.id.llinelist).get(0));
        List<ServerLine> lines = page(ChooseLineFragment.class).lineList;
        // Speeds are set on the fragment's list directly: one line at 3ms and every other at 12ms.
        for (ServerLine l : lines) l.setSpeed(l.getHostName().equals("gd-gz-dx-02") ? "3ms" : "12ms");
        activity.findViewById(R.id.ldisplayspeedimg).performClick();
        // Clicked twice, so whichever direction the first click picks, the order checked is the
        // one with the 3ms line first.
        activity.findViewById(R.id.ldisplayspeedimg).performClick();
        assertEquals("gd-gz-dx-02", names(R.id.llinelist).get(0));
        row(R.id.llinelist, "gx-nn-dx-01").findViewById(R.id.collectline).performClick();
        activity.findViewById(R.id.ldisplaycollectimg).performClick();
        assertEquals("gx-nn-dx-01", names(R.id.llinelist).get(0));
    }

    @Test
    public void copyAndPingOneLineAndAll() throws Exception {
        importLines();
        // A line with an unreachable address, so the batch run must leave exactly this one line
        // without a speed.
        db.insertServers(Arrays.asList("华南线路,HN,1,广东,广州,gd-dead-01,9,255.255.255.255,1194,高,1,-,1,0,cfg1"));
        open();
        menu("gd-gz-dx-02", 0);
        assertEquals("gd-gz-dx-02", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已经复制了: gd-gz-dx-02", ShadowToast.getTextOfLatestToast());

        menu("gd-gz-dx-02", 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> ((TextView) dialog.findViewById(R.id.pingrow)).getText().toString().contains("平均延迟"));
        waitFor(() -> "已完成单个测速".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.lbatspeed).performClick();
        List<ServerLine> lines = page(ChooseLineFragment.class).lineList;
        // Waits until only one line lacks a speed; every other must then show a whole number
        // followed by ms.
        waitFor(() -> lines.stream().filter(l -> l.getSpeed() == null).count() == 1);
        for (ServerLine l : lines) {
            if (l.getHostName().equals("gd-dead-01")) assertNull(l.getSpeed());
            else assertTrue(l.getSpeed(), l.getSpeed().matches("\\d+ms"));
        }
        waitFor(() -> "已完成批量测速".equals(ShadowToast.getTextOfLatestToast()));
        // a host that never answers still ends the run the ping dialogs wait for
        PingResult dead = PingRunner.ping(new PingResult("255.255.255.255", 1, 1, new StringBuffer()));
        assertTrue(dead.isFinished());
    }

    @Test
    public void favouritesStarListChooseAndDelete() throws Exception {
        importLines();
        open();
        row(R.id.llinelist, "gd-sz-yd-01").findViewById(R.id.collectline).performClick();
        // Starring copies the line's fields into the favourites table, with local/remote set to 1.
        ServerLine fav = db.getFavorites().get(0);
        assertEquals(Arrays.asList("gd-sz-yd-01", "127.0.0.5", "1194", "HN", "华南线路", "广东", "深圳", "空闲", "1"),
                Arrays.asList(fav.getHostName(), fav.getIp(), fav.getPort(), fav.getCountryShort(), fav.getCountryLong(),
                        fav.getProvinceName(), fav.getCityName(), fav.getRate(), fav.getMarkid()));
        assertEquals(1, fav.getLocalremote());

        ((ViewPager) activity.findViewById(R.id.lineviewpager)).setCurrentItem(1);
        idle();
        assertEquals(Arrays.asList("gd-sz-yd-01"), names(R.id.mlinelist));
        clickRow(R.id.mlinelist, "gd-sz-yd-01");
        assertTrue(activity.isFinishing());
        assertEquals("gd-sz-yd-01", AppSettings.getSelectLineName());

        // Opens a fresh activity; the favourite chosen above stays the selected line.
        open();
        row(R.id.llinelist, "gx-nn-dx-01").findViewById(R.id.collectline).performClick();
        ((ViewPager) activity.findViewById(R.id.lineviewpager)).setCurrentItem(1);
        idle();
        // The newest favourite is listed first.
        assertEquals(Arrays.asList("gx-nn-dx-01", "gd-sz-yd-01"), names(R.id.mlinelist));
        // deleting the row above keeps the mark on the chosen line
        row(R.id.mlinelist, "gx-nn-dx-01").findViewById(R.id.mdeleteline).performClick();
        // Deleting the row above shifts positions by one, yet the selected mark must stay on the
        // chosen line's row.
        android.widget.ImageView mark = row(R.id.mlinelist, "gd-sz-yd-01").findViewById(R.id.mselectline);
        assertEquals(R.drawable.selectline2, shadowOf(mark.getDrawable()).getCreatedFromResId());
        row(R.id.mlinelist, "gd-sz-yd-01").findViewById(R.id.mdeleteline).performClick();
        assertTrue(db.getFavorites().isEmpty());
        assertTrue(names(R.id.mlinelist).isEmpty());
    }

    @Test
    public void recentLinesListChooseAndDelete() throws Exception {
        importLines();
        // Two recent lines; the second one's name is not matched on choosing, which the toast
        // below reports.
        db.insertMyLasts(Arrays.asList("华北线路,HB,3,北京,北京,bj-dx-01,1,127.0.0.2,1194,空闲,1,-,1,0,cfg1\n",
                "华北线路,HB,3,北京,北京,bj-old-01,9,127.0.0.9,1194,空闲,1,-,1,0,cfg1\n"));
        open();
        ((ViewPager) activity.findViewById(R.id.lineviewpager)).setCurrentItem(2);
        idle();
        // Recent lines are listed in the reverse of their insertion order.
        assertEquals(Arrays.asList("bj-old-01", "bj-dx-01"), names(R.id.lalinelist));
        clickRow(R.id.lalinelist, "bj-old-01");
        assertEquals("线路: bj-old-01已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        // The refused line keeps the screen open; deleting it leaves one stored recent line, which
        // can then be chosen.
        assertFalse(activity.isFinishing());
        row(R.id.lalinelist, "bj-old-01").findViewById(R.id.ladeleteline).performClick();
        assertEquals(1, db.getMyLasts().size());
        clickRow(R.id.lalinelist, "bj-dx-01");
        assertTrue(activity.isFinishing());
        assertEquals("bj-dx-01", AppSettings.getSelectLineName());
        assertEquals("HB", AppSettings.getSelectAreaName());
    }

    @Test
    public void refreshFillsAnEmptyListAndNeedsTheNetwork() throws Exception {
        // Nothing is imported here, so the line list starts empty and only the refresh can fill
        // it.
        open();
        assertTrue(names(R.id.llinelist).isEmpty());
        activity.findViewById(R.id.lflushline).performClick();
        // The progress bar shows while the refresh runs and is hidden once it ends: here 3 areas
        // and 7 lines come from the server.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.number_progress_bar_one).getVisibility());
        waitFor(() -> "已经完成刷新线路".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.larealist)).getCount());
        assertEquals(7, names(R.id.llinelist).size());
        assertEquals(View.GONE, activity.findViewById(R.id.number_progress_bar_one).getVisibility());

        // With no active network the refresh shows an error dialog instead of making a request,
        // and the progress bar stays hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.lflushline).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("网络错误", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.number_progress_bar_one).getVisibility());
    }
}
