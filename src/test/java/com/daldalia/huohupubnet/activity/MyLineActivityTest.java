/*
 * Exercises the pages of MyLineActivity against a database filled from the server's default line
 * file; only the refresh test starts a server. Rows are tapped by building each row view from the
 * adapter and clicking it or a view inside it, then draining the main looper so the handlers
 * finish before the assertions. Results are checked in ServerDbHelper: which hosts became
 * my-lines, and that each stored my-line equals an imported record column for column. waitFor,
 * taken from LoginTest, covers the asynchronous pings and the refresh.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My lines for many-line mode: pick from all lines, favourites and recent lines; list and delete. */
@RunWith(RobolectricTestRunner.class)
public class MyLineActivityTest {
    List<String> csv;
    ServerDbHelper db;
    MyLineActivity activity;

    @Before
    public void importLines() throws Exception {
        // subList(2, size - 1) keeps the lines from index 2 up to, but not including, the last; a
        // 15-line file yields indices 2 to 13. Only these are imported and compared against.
        csv = Files.readAllLines(Paths.get(VendorServer.DEFAULT_LINES));
        csv = csv.subList(2, csv.size() - 1);
        db = new ServerDbHelper(RuntimeEnvironment.getApplication());
        db.insertServers(csv);
    }

    MyLineActivity open() {
        activity = Robolectric.buildActivity(MyLineActivity.class).setup().get();
        // Drains work posted during setup so the lists are filled before the test reads them.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    void tapRow(int listId, int position) {
        ListView list = list(listId);
        // getView with a null convertView builds a fresh row for the position, which is passed as
        // both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Clicks a view in the row at position, as the user taps the row's check box or icon. */
    void tapInRow(int listId, int position, int viewId) {
        ListView list = list(listId);
        // The click goes to a freshly built row's child, so it reaches the listener that getView
        // attaches for that position.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        idle();
    }


    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static List<String> hosts(List<ServerLine> lines) {
        List<String> hosts = new ArrayList<>();
        for (ServerLine l : lines) hosts.add(l.getHostName());
        return hosts;
    }

    /** A line as its 15-field record, in the database's column order. */
    static String record(ServerLine l) {
        // Numbers are turned into text with "" + so that the join matches the comma-separated
        // import records field for field.
        return String.join(",", l.getCountryLong(), l.getCountryShort(), "" + l.getSortnum(), l.getProvinceName(),
                l.getCityName(), l.getHostName(), "" + l.getNasnum(), l.getIp(), l.getPort(), l.getRate(),
                "" + l.getMode(), l.getModekey(), l.getMarkid(), "" + l.getLocalremote(), l.getConfigname());
    }

    /**
     * Every my-line holds exactly the columns of the imported line of that host (the builders end
     * each record with a newline, which stays in the last column).
     */
    void assertMyLinesAreCopies() {
        for (ServerLine mine : db.getMyLines()) {
            // The trim drops the newline that stays in the last column before the stored record is
            // compared with the imported lines.
            assertTrue(record(mine), csv.contains(record(mine).trim()));
        }
    }

    @Test
    public void chooseSeveralOfAllLinesAndAddThem() {
        open();
        ListView shown = list(R.id.lmlinelist);
        // Row 0 is chosen by tapping the row and row 2 by its check box; row 3 is tapped twice,
        // which clears it again, so exactly rows 0 and 2 are added, in that order.
        tapRow(R.id.lmlinelist, 0);
        tapInRow(R.id.lmlinelist, 2, R.id.lmselectline);
        tapRow(R.id.lmlinelist, 3);
        tapRow(R.id.lmlinelist, 3);
        click(R.id.cmbatadd);
        assertEquals("已经成功添加", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList(((ServerLine) shown.getItemAtPosition(0)).getHostName(),
                ((ServerLine) shown.getItemAtPosition(2)).getHostName()), hosts(db.getMyLines()));
        assertMyLinesAreCopies();
    }

    @Test
    public void chooseFromFavouritesAndRecentLines() {
        // A favourite whose host is not in the imported list, and two recent lines taken from the
        // import.
        db.insertFavorites(Arrays.asList("华东线路,HD,2,上海,上海,gone-01,9,127.0.0.9,1194,低,1,-,1,0,cfg1"));
        db.insertMyLasts(Arrays.asList(csv.get(3), csv.get(8)));
        open();
        // Starring row 1 of the first page adds it to the favourites, so the favourites page then
        // lists it first and gone-01 second.
        tapInRow(R.id.lmlinelist, 1, R.id.lmcollectline);
        String starred = db.getFavorites().get(0).getHostName();
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.mylineviewpager)).setCurrentItem(1);
        idle();
        assertEquals("the line starred on the first page is listed", 2, list(R.id.mmlinelist).getCount());
        tapRow(R.id.mmlinelist, 1);
        assertEquals("a favourite gone from the server list cannot be chosen",
                "线路: gone-01已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        tapRow(R.id.mmlinelist, 0);
        click(R.id.mmbatadd);
        assertEquals(Arrays.asList(starred), hosts(db.getMyLines()));

        open();
        ((CheckBox) activity.findViewById(R.id.lamdisplayselectimg)).setChecked(true);
        click(R.id.lambatadd);
        assertTrue(activity.isFinishing());
        assertEquals(3, db.getMyLines().size());
        assertTrue(hosts(db.getMyLines()).containsAll(hosts(db.getMyLasts())));
        assertMyLinesAreCopies();
    }

    @Test
    public void selectAllTicksEveryShownLineAndUntickClearsThem() {
        open();
        CheckBox all = (CheckBox) activity.findViewById(R.id.lmdisplayselectimg);
        // setChecked fires the box's listener; every row then built from the adapter must show its
        // box ticked.
        all.setChecked(true);
        ListView list = list(R.id.lmlinelist);
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.lmselectline)).isChecked());
        }
        // After unticking, the batch add finds nothing and shows the prompt; after ticking again
        // it adds one my-line per listed line.
        all.setChecked(false);
        click(R.id.cmbatadd);
        assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        all.setChecked(true);
        click(R.id.cmbatadd);
        assertEquals(list.getCount(), db.getMyLines().size());
    }

    @Test
    public void nothingChosenAddsNothingAndStays() {
        db.insertFavorites(Arrays.asList(csv.get(0)));
        db.insertMyLasts(Arrays.asList(csv.get(1)));
        // Favourites and recent lines exist while the server list is empty, so no page offers a
        // line that can be chosen.
        db.deleteAllServersAndConfigs();
        open();
        assertEquals("no line list yet", 0, list(R.id.lmlinelist).getCount());
        for (int button : new int[]{R.id.cmbatadd, R.id.mmbatadd, R.id.lambatadd, R.id.mlbatdelete}) {
            // Clearing the recorded toasts keeps a toast from the previous button from passing the
            // next check.
            ShadowToast.reset();
            click(button);
            assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(activity.isFinishing());
        assertTrue(db.getMyLines().isEmpty());
    }

    @Test
    public void listMyLinesAndDeleteThem() {
        // Deleting row 1 through its icon removes the middle record at once; ticking row 0 and the
        // batch delete then leaves only the last one.
        db.insertMyLines(Arrays.asList(csv.get(0), csv.get(9), csv.get(7)));
        open();
        ListView list = list(R.id.mllinelist);
        assertEquals(3, list.getCount());
        tapInRow(R.id.mllinelist, 1, R.id.mldeleteline);
        assertEquals(Arrays.asList("gd-gz-dx-01", "sh-dx-01"), hosts(db.getMyLines()));
        tapInRow(R.id.mllinelist, 0, R.id.mlselectline);
        click(R.id.mlbatdelete);
        assertEquals(Arrays.asList("sh-dx-01"), hosts(db.getMyLines()));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pingAllPutsEachLatencyBesideItsLoad() throws Exception {
        open();
        ListView list = list(R.id.lmlinelist);
        // The batch ping runs in the background; waitFor polls until every row has a latency,
        // which must be digits followed by ms while the load stays one of four labels.
        click(R.id.lmbatspeed);
        waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (((ServerLine) list.getItemAtPosition(i)).getSpeed() == null) return false;
            }
            return true;
        });
        for (int i = 0; i < list.getCount(); i++) {
            ServerLine line = (ServerLine) list.getItemAtPosition(i);
            assertTrue(line.getSpeed(), line.getSpeed().matches("\\d+ms"));
            assertTrue(line.getRate(), Arrays.asList("空闲", "低", "中", "高").contains(line.getRate()));
        }
    }

    @Test
    public void leavingDuringPingsKeepsTheAppRunning() throws Exception {
        db.insertFavorites(Arrays.asList(csv.get(0)));
        db.insertMyLasts(Arrays.asList(csv.get(1)));
        // The controller is kept so the screen can be destroyed while the pings still run.
        org.robolectric.android.controller.ActivityController<MyLineActivity> screen = Robolectric.buildActivity(MyLineActivity.class).setup();
        activity = screen.get();
        idle();
        click(R.id.lmbatspeed);
        int[] lists = {R.id.mmlinelist, R.id.lamlinelist};
        for (int page = 1; page <= 2; page++) {
            ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.mylineviewpager)).setCurrentItem(page);
            idle();
            // getChildAt(0) needs the list laid out, hence the idle after each page change; item 1
            // of the long-press dialog is chosen on both pages.
            list(lists[page - 1]).getChildAt(0).performLongClick();
            idle();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            idle();
        }
        int shown = ShadowToast.shownToastCount();
        screen.pause().stop().destroy();
        // both pings and the batch test end with their toasts, after the screen is gone
        waitFor(() -> ShadowToast.shownToastCount() == shown + 3 && ShadowToast.showedToast("已完成批量测速"));
    }

    @Test
    public void refreshReloadsTheLineListFromTheServer() throws Exception {
        VendorServer server = new VendorServer();
        server.start();
        try {
            server.createAccount("alice", "secret1", "13800138000");
            AppController app = (AppController) RuntimeEnvironment.getApplication();
            // The user name and the server address are pointed at this server's port so the
            // refresh asks it for the lines.
            app.setUserName("alice");
            app.setSys2DomainName("127.0.0.1:" + server.getPort());
            db.deleteAllServersAndConfigs();
            // With one line imported the area spinner has one entry; after the refresh the
            // server's list gives three areas and seven lines for HN.
            db.insertServers(csv.subList(0, 1));
            open();
            assertEquals(1, ((android.widget.Spinner) activity.findViewById(R.id.lmarealist)).getCount());
            click(R.id.lmflushline);
            waitFor(() -> "已经完成刷新线路".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(3, ((android.widget.Spinner) activity.findViewById(R.id.lmarealist)).getCount());
            assertEquals(7, db.listServersByCountry("HN").size());
        } finally {
            server.stop();
        }
    }
}
