/*
 * Exercises ServerDbHelper on a Robolectric application context, so it runs without a device.
 * Before each test, importLines wipes the database and imports the same fixed records. Each test
 * then checks one area against those rows: column import, area/province/city browsing,
 * host-fragment search, group members, favourites, and my-lines and recent-lines lists. The hosts
 * and shorts helpers turn results into plain string lists, so assertEquals also checks their
 * order.
 */
package com.daldalia.huohupubnet.database;

import com.daldalia.huohupubnet.model.ServerLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerDbHelperTest {
    /**
     * Each good record has 15 comma-separated columns, and the host name is the sixth. The last
     * record has only six columns and is imported so tests can check that it is skipped. The
     * fourth record has mode 2 and "gd|dx" in the twelfth column, where the others have "-".
     */
    static final List<String> LINES = Arrays.asList(
            "华南线路,HN,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,-,1,0,cfg1",
            "华南线路,HN,1,广东,深圳,gd-sz-dx-01,2,127.0.0.2,1194,低,1,-,3,1,cfg1",
            "华南线路,HN,1,广西,南宁,gx-nn-lt-01,3,127.0.0.3,1195,中,1,-,1,0,cfg1",
            "华南线路,HN,1,广东,广州,gd-dx-auto,4,127.0.0.1,1194,低,2,gd|dx,1,0,cfg1",
            "华东线路,HD,2,上海,上海,sh-dx-01,1,127.0.0.4,1194,高,1,-,1,0,cfg2",
            "broken,line,with,too,few,fields");

    ServerDbHelper db;

    @Before
    public void importLines() {
        db = new ServerDbHelper(RuntimeEnvironment.getApplication());
        // Clearing first means the counts below see only the rows imported here.
        db.deleteAllServersAndConfigs();
        db.insertServers(LINES);
        // This config record is named cfg1, which is also the last column of every HN record;
        // myLinesAndRecentLines reads it back.
        db.insertConfigs(Arrays.asList("startconfig,cfg1,Y2xpZW50"));
    }

    @Test
    public void importedLineKeepsEveryColumn() {
        // nasnum 2 and markid 3 differ from the other numeric columns here, so a shifted column
        // would fail. Port and markid come back as strings; sortnum, nasnum, mode and localremote
        // come back as ints.
        ServerLine line = db.getServerByHost("gd-sz-dx-01");
        assertEquals("华南线路", line.getCountryLong());
        assertEquals("HN", line.getCountryShort());
        assertEquals(1, line.getSortnum());
        assertEquals("广东", line.getProvinceName());
        assertEquals("深圳", line.getCityName());
        assertEquals(2, line.getNasnum());
        assertEquals("127.0.0.2", line.getIp());
        assertEquals("1194", line.getPort());
        assertEquals("低", line.getRate());
        assertEquals(1, line.getMode());
        assertEquals("3", line.getMarkid());
        assertEquals(1, line.getLocalremote());
        assertEquals("cfg1", line.getConfigname());
        assertNull("a record of other than 15 fields is skipped", db.getServerByHost("few"));
    }

    @Test
    public void browseByAreaProvinceAndCity() {
        List<ServerLine> areas = db.listCountries();
        // One entry per area, HN before HD. The HN records carry sortnum 1, the HD record carries
        // 2, and HN is also imported first.
        assertEquals(Arrays.asList("HN", "HD"), shorts(areas));
        // The count of four includes the mode-2 record gd-dx-auto.
        assertEquals(4, db.listServersByCountry("HN").size());
        List<String> provinces = new ArrayList<>();
        for (ServerLine l : db.listProvincesByCountry("HN")) provinces.add(l.getProvinceName());
        assertTrue(provinces.containsAll(Arrays.asList("广东", "广西")));
        // 广东 occurs in three HN records and 广西 in one, so two distinct provinces are expected.
        assertEquals(2, provinces.size());
        List<String> cities = new ArrayList<>();
        for (ServerLine l : db.listCitiesByCountryAndProvince("HN", "广东")) cities.add(l.getCityName());
        assertEquals(2, cities.size());
        // The two records in 广州 are gd-gz-dx-01 and the mode-2 gd-dx-auto.
        assertEquals(2, hosts(db.listServersByCity("HN", "广东", "广州")).size());
        assertEquals(Arrays.asList("gd-sz-dx-01"), hosts(db.listServersByCity("HN", "广东", "深圳")));
    }

    @Test
    public void searchByHostNameFragment() {
        // Only gx-nn-lt-01 lacks "dx", and the expected list follows import order.
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-sz-dx-01", "gd-dx-auto"), hosts(db.searchServersByCountryAndHost("HN", "dx")));
        assertEquals(Arrays.asList("gx-nn-lt-01"), hosts(db.searchServersByProvinceAndHost("HN", "广西", "lt")));
        // "gd" appears only in HN host names, so searching within HD finds nothing.
        assertTrue(db.searchServersByCountryAndHost("HD", "gd").isEmpty());
    }

    @Test
    public void groupLineMembersAreRealLinesMatchingTheKey() {
        List<String> members = hosts(db.listServersByModeAndHost("gd"));
        assertTrue(members.contains("gd-gz-dx-01"));
        assertTrue("the mode-2 group itself is not a member", !members.contains("gd-dx-auto"));
    }

    @Test
    public void favouritesAddFindRemove() {
        assertNull(db.getFavoriteCountryShort("sh-dx-01"));
        db.insertFavorites(Arrays.asList(LINES.get(4) + "\n", LINES.get(0) + "\n"));
        assertEquals("HD", db.getFavoriteCountryShort("sh-dx-01"));
        // The expected order is not insertion order: gd-gz-dx-01 was inserted second but comes
        // first.
        assertEquals(Arrays.asList("gd-gz-dx-01", "sh-dx-01"), hosts(db.getFavorites()));
        // Index 1 is sh-dx-01, per the order asserted just above.
        db.removeFavorite(db.getFavorites().get(1));
        assertNull(db.getFavoriteCountryShort("sh-dx-01"));
    }

    @Test
    public void myLinesAndRecentLines() {
        // The first record is inserted twice, but only two lines are expected back.
        db.insertMyLines(Arrays.asList(LINES.get(0) + "\n", LINES.get(4) + "\n", LINES.get(0) + "\n"));
        assertEquals(Arrays.asList("gd-gz-dx-01", "sh-dx-01"), hosts(db.getMyLines()));
        db.removeMyLine(db.getMyLines().get(0));
        assertEquals(Arrays.asList("sh-dx-01"), hosts(db.getMyLines()));

        db.insertMyLasts(Arrays.asList(LINES.get(1) + "\n"));
        // Separate calls make sh-dx-01 the newer entry.
        db.insertMyLasts(Arrays.asList(LINES.get(4) + "\n"));
        assertEquals("newest first", Arrays.asList("sh-dx-01", "gd-sz-dx-01"), hosts(db.getMyLasts()));
        db.removeMyLast(db.getMyLasts().get(0));
        assertEquals(Arrays.asList("gd-sz-dx-01"), hosts(db.getMyLasts()));
        assertNotNull(db.getConfigItem("cfg1"));
    }

    static List<String> hosts(List<ServerLine> lines) {
        List<String> hosts = new ArrayList<>();
        for (ServerLine l : lines) hosts.add(l.getHostName());
        return hosts;
    }

    static List<String> shorts(List<ServerLine> lines) {
        List<String> s = new ArrayList<>();
        for (ServerLine l : lines) s.add(l.getCountryShort());
        return s;
    }
}
