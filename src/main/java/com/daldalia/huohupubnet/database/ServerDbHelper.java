/*
 * Keeps a local SQLite store of server lines: a full server list loaded from comma-separated text,
 * user lists (favorites, frequently used lines, recent connections) that share the same column
 * layout, and a name-to-value config table. The insert methods split text lines on commas and
 * write them inside one transaction per batch. Most read methods run one query and turn each row
 * into a ServerLine through readServerInfo, while the country and config getters return a single
 * string. Each data method that reaches the database opens it with getWritableDatabase and closes
 * it before returning, so no connection is held between calls. The column order in
 * createServerTable is shared with readServerInfo, which reads columns by position, so the two
 * must change together.
 */
package com.daldalia.huohupubnet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldalia.huohupubnet.model.ServerLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Creates eight tables in the file Lines.db: seven with the server layout and one config table.
 */
public class ServerDbHelper extends SQLiteOpenHelper {

    /**
     * Nothing is opened here. SQLiteOpenHelper creates Lines.db, or runs onUpgrade, on the first
     * getWritableDatabase call, after comparing the stored schema version with 7. The null
     * argument selects the default cursor factory.
     */
    public ServerDbHelper(Context context) {
        super(context, "Lines.db", null ,7);
    }

    /**
     * Runs when Lines.db does not exist yet, and again from onUpgrade after every table is
     * dropped. The seven server tables share one layout, so readServerInfo can read a row from any
     * of them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createServerTable(db, "servers");
        createServerTable(db, "favorites");
        createServerTable(db, "MyLines");
        createServerTable(db, "mylasts");
        createServerTable(db, "mytables1");
        createServerTable(db, "mytables2");
        createServerTable(db, "bookmark_servers");
        createConfigTable(db, "configs");
    }

    /**
     * Builds the table of named config entries. With UNIQUE (configname) ON CONFLICT IGNORE, a
     * second insert with an already stored configname is dropped and the first value stays. To
     * change a value, the old row must be removed first; deleteAllServersAndConfigs empties the
     * whole table.
     */
    private void createConfigTable(SQLiteDatabase db, final String table) {
        db.execSQL("create table " + table + "("
                + "id integer primary key,"
                + "configname text,"
                + "configitem text,"
                + "temp1 text,"
                + "temp2 text,"
                + "createdate datetime,"
                + "updatetime datetime,"
                + "description text,"
                + "UNIQUE (configname) ON CONFLICT IGNORE" +
                ")");
    }

    /**
     * Column order here carries meaning. With "select *" the cursor returns columns in declaration
     * order, and readServerInfo reads indexes 1 to 34 by position: _id is 0, hostName 1, nasnum 3,
     * lat 27 and configname 34. Adding a column before configname shifts every later index. field1
     * to field4 (indexes 35 to 38) are not read by readServerInfo.
     */
    private void createServerTable(SQLiteDatabase db, final String table) {
        String infos = "(_id" + " integer primary key,"
                + "hostName" + " text,"
                + "ip" + " text,"
                + "nasnum" + " integer,"
                + "sortnum" + " integer," +
                "port" + " text,"
                + "rate" + " text," +  "markid" + " text," +
                "provincename" + " text,"
                + "cityname" + " text,"
                + "score text," + "ping" + " text,"
                + "speed" + " text," + "countryLong" + " text,"
                + "countryShort" + " text,"
                + "numVpnSessions" + " text,"
                + "uptime" + " text,"
                + "totalUsers" + " text,"
                + "totalTraffic" + " text,"
                + "logType" + " text,"
                + "operator" + " text,"
                + "message" + " text,"
                + "configData" + " text,"
                + "quality" + " integer,"
                + "city" + " text,"
                + "type" + " integer," +
                "regionName" + " text,"
                + "lat" + " real,"
                + "lon" + " real,"
                + "collectid" + " integer,"
                + "isCheck" + " integer,"
                + "mode" + " integer," +
                "modekey" + " text,"
                + "localremote" + " integer,"
                + "configname" + " text,"
                + "field1" + " text,"
                + "field2" + " text,"
                + "field3" + " integer,"
                + "field4" + " integer,"
                + "UNIQUE (hostName) ON CONFLICT IGNORE" +
                ")";

        // UNIQUE (hostName) ON CONFLICT IGNORE makes hostName the key of each table. Inserting a
        // host that is already present leaves the stored row as it was and skips the new one, and
        // a lookup by hostName matches at most one row.
        db.execSQL("create table " + table + infos);
    }

    /**
     * Called when the stored version is below the 7 passed to the constructor. No data is carried
     * over: every table, including the favorites, MyLines and mylasts lists, is dropped with its
     * rows and recreated empty. Raising the version therefore clears the user lists as well. "if
     * exists" lets the drop go on when an older schema lacks one of the tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists servers");
        db.execSQL("drop table if exists favorites");
        db.execSQL("drop table if exists bookmark_servers");
        db.execSQL("drop table if exists MyLines");
        db.execSQL("drop table if exists mytables1");
        db.execSQL("drop table if exists mytables2");
        db.execSQL("drop table if exists mylasts");
        db.execSQL("drop table if exists configs");

        // onCreate has to run after the drops, because "create table" fails on a name that still
        // exists.
        onCreate(db);
    }

    /**
     * Returns all favorites rows, newest first. _id is an integer primary key that SQLite fills
     * with a value above the current largest, so "_id DESC" puts the last inserted row first. An
     * empty table gives an empty list and a debug log line.
     */
    public List<ServerLine> getFavorites() {
        List<ServerLine> list = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("favorites",
                new String[] { "*" },
                null,
                null,
                null, null,
                "_id DESC");
        // moveToFirst is false on an empty result, which keeps the do-while from reading a row
        // that does not exist.
        if (cursor.moveToFirst()) {
            do {
                list.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        // The cursor is closed before the database. The list already holds the ServerLine objects
        // built from the rows, so it can still be used after both are closed.
        cursor.close();
        db.close();

        return list;
    }

    /**
     * Deletes by hostName, the unique key, so at most one row goes. A host that is not in
     * favorites deletes nothing.
     */
    public void removeFavorite(ServerLine myLine) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("favorites", "hostName = ?", new String[] { myLine.getHostName()});
        db.close();
    }

    /**
     * Lists the servers of one country and province, ordered by the given column. sortfield is
     * written into the ORDER BY text as it is, so it must name a column of servers. For example,
     * sortfield "cityname" with desc true gives the clause "cityname COLLATE LOCALIZED DESC".
     */
    public List<ServerLine> listServersByProvinceOrdered(String countryShort,String provincename,String sortfield, boolean desc) {
        List<ServerLine> list = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        // LOCALIZED collation compares text by the database locale. Setting Chinese here makes the
        // COLLATE LOCALIZED sort below follow Chinese-locale ordering instead of byte order.
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =?",
                    new String[] { countryShort,provincename},
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =?",
                    new String[] { countryShort,provincename },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                list.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * Returns servers whose mode is 1 and whose hostName contains host anywhere, because the
     * pattern is %host%. For host "ab", both "ab.x" and "xab" match. A null host skips the
     * database and returns an empty list.
     */
    public List<ServerLine> listServersByModeAndHost(String host) {
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (host != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.setLocale(Locale.CHINESE);
            // mode is an integer column, and SQLite converts the bound text "1" to a number before
            // comparing, so it matches rows stored with 1. Grouping by ip returns one row per
            // distinct ip, with the other columns taken from one row of that group. The groups are
            // then ordered by nasnum.
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "mode=? and hostName LIKE?",
                    new String[] { "1", "%" + host + "%" },
                    "ip", null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();

        }

        return list;
    }

    /**
     * 获取所有常用线路信息
     */
    public List<ServerLine> getMyLines() {
        // Orders by _id ascending, so lines come back in the order they were inserted.
        // getFavorites and getMyLasts use the opposite order.
        List<ServerLine> list = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("MyLines",
                new String[] { "*" },
                null,
                null,
                null, null,
                "_id");

        if (cursor.moveToFirst()) {
            do {
                list.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * 根据服务器域名获取服务器信息
     */
    public ServerLine getServerByHost(String host) {
        // Returns null when host is not in servers. hostName is unique, so at most one row exists
        // and only the first is read.
        ServerLine serverLine = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM servers WHERE hostName = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {host});
        if (cursor.moveToFirst()) {
            serverLine = readServerInfo(cursor);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return serverLine;
    }

    /**
     * 判断常用线路是否仍在服务器列表中
     */
    public ServerLine getMyLineByHost(String host) {
        // The row comes from MyLines but is returned only if the same host is also in servers.
        // "hostname" in the subquery names the hostName column, because SQLite column names ignore
        // case. After deleteAllServersAndConfigs empties servers, this returns null for every host
        // until servers is filled again.
        ServerLine serverLine = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM MyLines WHERE hostname in (select hostname from servers) and hostName = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {host});
        if (cursor.moveToFirst()) {
            serverLine = readServerInfo(cursor);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return serverLine;
    }

    /**
     * 判断服务器国内代码
     */
    public String getCountryShort(String host) {
        // Only the countryShort column is selected, so index 0 holds that value. null means the
        // host is not in servers or its countryShort is NULL.
        String countryShort = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT countryShort FROM servers WHERE hostName = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {host});
        if (cursor.moveToFirst()) {
            countryShort = cursor.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return countryShort;
    }

    /**
     * 判断收藏夹服务器国内代码
     */
    public String getFavoriteCountryShort(String host) {
        // Same lookup as getCountryShort, but against favorites. A host saved as a favorite
        // therefore still resolves after servers has been emptied.
        String countryShort = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT countryShort FROM favorites WHERE hostName = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {host});
        if (cursor.moveToFirst()) {
            countryShort = cursor.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return countryShort;
    }

    /**
     * 判断服务器国家代码
     */
    public String getCountryLong(String host) {
        // Returns the countryLong text that insertServers stored from field 0 of the server line,
        // or null for a host that is not in servers.
        String countryLong = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT countryLong FROM servers WHERE hostName = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {host});
        if (cursor.moveToFirst()) {
            countryLong = cursor.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return countryLong;
    }

    /**
     * 删除多条常用
     */
    public void removeMyLines(List<ServerLine> servers) {
        // All deletes run in one transaction. They become visible together when endTransaction
        // commits after setTransactionSuccessful, and there is one commit instead of one per row.
        // An empty list opens and commits a transaction that changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < servers.size(); i++) {
            db.delete("MyLines", "hostName = ?", new String[] { servers.get(i).getHostName()});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * 删除一条常用
     */
    public void removeMyLine(ServerLine myLine) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("MyLines", "hostName = ?", new String[] { myLine.getHostName()});
        db.close();
    }
    /**
     * 删除一条最近连接
     */
    public void removeMyLast(ServerLine myLine) {
        // Removes only the recent-connection row for this host. servers, favorites and MyLines
        // keep their own rows for the same host.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("mylasts", "hostName = ?", new String[] { myLine.getHostName()});
        db.close();
    }

    /**
     * 获取最近连接信息
     */
    public List<ServerLine> getMyLasts() {
        // Newest entries come first through _id DESC, since each insert gets a larger _id.
        List<ServerLine> list = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("mylasts",
                new String[] { "*" },
                null,
                null,
                null, null,
                "_id DESC");

        if (cursor.moveToFirst()) {
            do {
                list.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return list;
    }
    /**
     * 获取常用线路信息
     */
    public List<ServerLine> getMyLinesInServers() {
        // Unlike getMyLines, leaves out MyLines rows whose host is no longer in servers, and keeps
        // insertion order by _id.
        List<ServerLine> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("MyLines",
                new String[] { "*" },
                "hostName in (select hostname from servers )",
                null,
                null, null,
                "_id");

        if (cursor.moveToFirst()) {
            do {
                list.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * 根据线路域名 搜索
     */
    public List<ServerLine> searchServersByCityAndHost(String countryShort, String provinceName, String cityName, String host) {
        // A null countryShort returns an empty list without opening the database. Results are
        // ordered by nasnum, which has integer affinity. Numeric text from insertServers is stored
        // as numbers, so "10" sorts after "9" rather than before it.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename=? and cityname=? and hostName LIKE?",
                    new String[] { countryShort,provinceName,cityName, "%" + host + "%" },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据线路域名 搜索
     */
    public List<ServerLine> searchServersByCountryAndHost(String countryShort, String host) {
        // Same as searchServersByCityAndHost, but filtered only by country and a hostName
        // substring.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and hostName LIKE?",
                    new String[] { countryShort, "%" + host + "%" },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据线路域名 搜索
     */
    public List<ServerLine> searchServersByProvinceAndHost(String countryShort, String provinceName, String host) {
        // Sits between the country and city searches: province must match exactly, and any city in
        // it is included.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename=? and hostName LIKE?",
                    new String[] { countryShort,provinceName, "%" + host + "%" },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> listServersByCountry(String countryShort) {
        // Returns all servers of one country ordered by nasnum. A null countryShort gives an empty
        // list.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=?",
                    new String[] { countryShort },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> listServersByCountryAndProvince(String countryShort,String provinceName) {
        // provinceName must equal the stored provincename exactly, because = does not match
        // substrings the way LIKE does in the search methods.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename=?",
                    new String[] { countryShort,provinceName },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据 国内代码、省份和城市 搜索
     */
    public List<ServerLine> listServersByCity(String countryShort,String provinceName,String cityName) {
        // All three place fields must match exactly. SQLite = on text is case-sensitive by
        // default, so "Abc" and "abc" are different cities here.
        List<ServerLine> list = new ArrayList<ServerLine>();
        if (countryShort != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename=? and cityname=?",
                    new String[] { countryShort,provinceName,cityName },
                    null, null,
                    "nasnum");

            if (cursor.moveToFirst()) {
                do {
                    list.add(readServerInfo(cursor));
                } while (cursor.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }

            cursor.close();
            db.close();
        }

        return list;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> listServersByCityOrdered(String countryShort,String provinceName,String cityName,String sortfield, boolean desc) {
        // Uses the same filter as listServersByCity but sorts by sortfield under Chinese-locale
        // collation. The two branches differ only in the DESC suffix of the ORDER BY text.
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and cityname =?",
                    new String[] { countryShort,provinceName,cityName },
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and cityname =?",
                    new String[] { countryShort,provinceName,cityName },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return servers;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> searchServersByCountryAndHostOrdered(String countryShort,String sortfield, boolean desc,String host) {
        // With sortfield "nasnum" and desc false, the clause is "nasnum COLLATE LOCALIZED". A
        // collation applies only to text comparisons, so numeric values in that column keep
        // numeric order.
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and hostName LIKE?",
                    new String[] { countryShort, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and hostName LIKE?",
                    new String[] { countryShort, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return servers;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> searchServersByCityAndHostOrdered(String countryShort,String provinceName,String cityName,String sortfield, boolean desc,String host) {
        // The narrowest ordered search: country, province and city must match exactly, and
        // hostName must contain host.
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and cityname =? and hostName LIKE?",
                    new String[] { countryShort,provinceName,cityName, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and cityname =? and hostName LIKE?",
                    new String[] { countryShort,provinceName,cityName, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return servers;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> searchServersByProvinceAndHostOrdered(String countryShort,String provinceName,String sortfield, boolean desc,String host) {
        // No cityname filter, so servers from every city of the province are included, filtered by
        // the hostName substring and sorted by sortfield.
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and hostName LIKE?",
                    new String[] { countryShort,provinceName, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=? and provincename =? and hostName LIKE?",
                    new String[] { countryShort,provinceName, "%" + host + "%" },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return servers;
    }

    /**
     * 根据 国内代码 搜索
     */
    public List<ServerLine> listServersByCountryOrdered(String countryShort,String sortfield, boolean desc) {
        // Whole-country list sorted by sortfield. desc only chooses which of two otherwise
        // identical queries runs.
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor =null;
        if (!desc) {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=?",
                    new String[] { countryShort},
                    null, null,
                    sortfield + " COLLATE LOCALIZED");
        } else {
            cursor = db.query("servers",
                    new String[] { "*" },
                    "countryShort=?",
                    new String[] { countryShort },
                    null, null,
                    sortfield + " COLLATE LOCALIZED DESC");
        }

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();
        return servers;
    }

    /**
     * Groups by cityname, so each returned ServerLine stands for one distinct city of the
     * province, with its other fields taken from one server row of that city. For example, three
     * servers in two cities give two items, sorted by city name under Chinese-locale collation.
     */
    public List<ServerLine> listCitiesByCountryAndProvince(String countryShort,String provinceName) {
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor = db.query("servers",
                new String[] { "*" },
                "countryShort=? and provincename=?",
                new String[] { countryShort,provinceName },
                "cityname", null,
                "cityname COLLATE LOCALIZED");

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return servers;
    }

    /**
     * Same grouping one level up: one item for each distinct provincename in the country, in
     * Chinese-locale order.
     */
    public List<ServerLine> listProvincesByCountry(String countryShort) {
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor cursor = db.query("servers",
                new String[] { "*" },
                "countryShort=?",
                new String[] { countryShort },
                "provincename", null,
                "provincename COLLATE LOCALIZED");

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return servers;
    }

    /**
     * 删除所有服务器及配置信息
     */
    public void deleteAllServersAndConfigs() {
        // Empties servers and configs; both tables keep their schema. favorites, MyLines and
        // mylasts keep their rows, so getMyLinesInServers and getMyLineByHost find nothing until
        // servers is filled again.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("servers", null, null);
        db.delete("configs",null,null);
        db.close();
    }

    /**
     * 添加配置文件信息
     */
    public void insertConfigs(List<String> services) {
        // Each string must split into exactly three comma parts. Part 0 is ignored, part 1 becomes
        // configname and part 2 becomes configitem, so "k,name,value" stores (name, value).
        // "k,name", or a value that contains a comma, gives a different count and is skipped.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < services.size(); i++) {
            String svrstr = services.get(i);
            // String.split drops trailing empty parts. "k,name," therefore yields two parts, not
            // three, and is skipped instead of being stored with an empty item.
            String[] svr = svrstr.split(",");
            if (svr.length == 3) {
                ContentValues values = new ContentValues();
                values.put("configname",svr[1]);
                values.put("configitem",svr[2]);
                db.insert("configs", null, values);
            }
        }

        // The commit happens in endTransaction because setTransactionSuccessful was called, so the
        // whole batch becomes visible at once.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Looks up one value by configname, which is unique, so at most one row matches. Returns null
     * when the name is absent or its configitem is NULL.
     */
    public String getConfigItem(String itemStr){
        String item = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT configitem FROM configs WHERE configname = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {itemStr});
        if (cursor.moveToFirst()) {
            item = cursor.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * Expects lines of exactly 15 comma-separated fields in this order: countryLong, countryShort,
     * sortnum, provincename, cityname, hostName, nasnum, ip, port, rate, mode, modekey, markid,
     * localremote, configname. A line with any other count is skipped, and nothing is logged for
     * it.
     */
    public void insertServers(List<String> services) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < services.size(); i++) {
            String svrstr = services.get(i);
            String[] svr = svrstr.split(",");
            // A line whose last field is empty loses that field to String.split's removal of
            // trailing empty strings. It then has 14 parts and is skipped too.
            if (svr.length == 15) {
                ContentValues values = new ContentValues();
                values.put("countryLong",svr[0]);
                values.put("countryShort",svr[1]);
                // sortnum, nasnum, mode and localremote are put as strings but land in integer
                // columns. SQLite stores numeric text such as "12" there as the number 12, which
                // readServerInfo later reads with getInt.
                values.put("sortnum",svr[2]);
                values.put("provincename",svr[3]);
                values.put("cityname", svr[4]);
                values.put("hostName", svr[5]);
                values.put("nasnum", svr[6]);
                values.put("ip", svr[7]);
                values.put("port", svr[8]);
                values.put("rate",svr[9]);
                values.put("mode",svr[10]);
                values.put("modekey",svr[11]);
                values.put("markid",svr[12]);
                values.put("localremote",svr[13]);
                values.put("configname",svr[14]);
                // Fields that the input line lacks get fixed starting values: an empty configData,
                // type 0 and quality 1. Columns never set here, such as score, lat and lon, stay
                // NULL.
                values.put("configData","");
                values.put("type", "0");
                values.put("quality","1");
                // A hostName already in servers is ignored by the table's conflict rule. Loading a
                // list again leaves existing rows unchanged and adds only new hosts.
                db.insert("servers", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Uses the same 15-field layout and defaults as insertServers, written to favorites. A host
     * already saved there is skipped.
     */
    public void insertFavorites(List<String> services) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < services.size(); i++) {
            String svrstr = services.get(i);
            String[] svr = svrstr.split(",");
            if (svr.length == 15) {
                ContentValues values = new ContentValues();
                values.put("countryLong",svr[0]);
                values.put("countryShort",svr[1]);
                values.put("sortnum",svr[2]);
                values.put("provincename",svr[3]);
                values.put("cityname", svr[4]);
                values.put("hostName", svr[5]);
                values.put("nasnum", svr[6]);
                values.put("ip", svr[7]);
                values.put("port", svr[8]);
                values.put("rate",svr[9]);
                values.put("mode",svr[10]);
                values.put("modekey",svr[11]);
                values.put("markid",svr[12]);
                values.put("localremote",svr[13]);
                values.put("configname",svr[14]);
                values.put("configData","");
                values.put("type", "0");
                values.put("quality","1");
                db.insert("favorites", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Uses the same 15-field layout and defaults as insertServers, written to MyLines, whose _id
     * order getMyLines follows.
     */
    public void insertMyLines(List<String> services) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < services.size(); i++) {
            String svrstr = services.get(i);
            String[] svr = svrstr.split(",");
            if (svr.length == 15) {
                ContentValues values = new ContentValues();
                values.put("countryLong",svr[0]);
                values.put("countryShort",svr[1]);
                values.put("sortnum",svr[2]);
                values.put("provincename",svr[3]);
                values.put("cityname", svr[4]);
                values.put("hostName", svr[5]);
                values.put("nasnum", svr[6]);
                values.put("ip", svr[7]);
                values.put("port", svr[8]);
                values.put("rate",svr[9]);
                values.put("mode",svr[10]);
                values.put("modekey",svr[11]);
                values.put("markid",svr[12]);
                values.put("localremote",svr[13]);
                values.put("configname",svr[14]);
                values.put("configData","");
                values.put("type", "0");
                values.put("quality","1");
                db.insert("MyLines", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Writes to mylasts with the same layout. Duplicates by hostName are ignored, so re-inserting
     * a host that is already present keeps its old _id and does not move it to the front of
     * getMyLasts.
     */
    public void insertMyLasts(List<String> services) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < services.size(); i++) {
            String svrstr = services.get(i);
            String[] svr = svrstr.split(",");
            if (svr.length == 15) {
                ContentValues values = new ContentValues();
                values.put("countryLong",svr[0]);
                values.put("countryShort",svr[1]);
                values.put("sortnum",svr[2]);
                values.put("provincename",svr[3]);
                values.put("cityname", svr[4]);
                values.put("hostName", svr[5]);
                values.put("nasnum", svr[6]);
                values.put("ip", svr[7]);
                values.put("port", svr[8]);
                values.put("rate",svr[9]);
                values.put("mode",svr[10]);
                values.put("modekey",svr[11]);
                values.put("markid",svr[12]);
                values.put("localremote",svr[13]);
                values.put("configname",svr[14]);
                values.put("configData","");
                values.put("type", "0");
                values.put("quality","1");
                db.insert("mylasts", null, values);
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Groups by countryShort, giving one ServerLine per country. The groups are ordered by the
     * sortnum of the row chosen for each group, and numeric sortnum values sort as numbers.
     */
    public List<ServerLine> listCountries() {
        List<ServerLine> servers = new ArrayList<ServerLine>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("servers",
                new String[] { "*" },
                null,
                null,
                "countryShort", null,
                "sortnum");

        if (cursor.moveToFirst()) {
            do {
                servers.add(readServerInfo(cursor));
            } while (cursor.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }

        cursor.close();
        db.close();

        return servers;
    }

    /**
     * Builds a ServerLine from the current cursor row by position, skipping _id at 0 and ending at
     * configname at 34. The argument order must match both the column order in createServerTable
     * and the parameter order of the ServerLine constructor. nasnum, sortnum, quality, type,
     * collectid, isCheck, mode and localremote are read with getInt, lat and lon with getDouble,
     * and the rest as strings. It works for any of the server-layout tables, since they share one
     * schema.
     */
    private ServerLine readServerInfo(Cursor cursor) {
        return new ServerLine(
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getInt(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(12),
                cursor.getString(13),
                cursor.getString(14),
                cursor.getString(15),
                cursor.getString(16),
                cursor.getString(17),
                cursor.getString(18),
                cursor.getString(19),
                cursor.getString(20),
                cursor.getString(21),
                cursor.getString(22),
                cursor.getInt(23),
                cursor.getString(24),
                cursor.getInt(25),
                cursor.getString(26),
                cursor.getDouble(27),
                cursor.getDouble(28),
                cursor.getInt(29),
                cursor.getInt(30),
                cursor.getInt(31),
                cursor.getString(32),
                cursor.getInt(33),
                cursor.getString(34)
        );
    }
}
