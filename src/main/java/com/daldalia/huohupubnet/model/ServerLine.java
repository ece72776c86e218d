/*
 * Holds one line's fields as read from the database, with getters for all of them and setters only
 * for speed, short country name, favourite flag and checked flag, the values callers change after
 * loading.
 */
package com.daldalia.huohupubnet.model;

/**
 * 一条线路：servers、favorites、MyLines、mylasts 表中的一行（列顺序见 ServerDbHelper.readServerInfo）。
 * speed、collectid、isCheck 在内存中保存测速结果、收藏标记和勾选状态。
 */
public class ServerLine {
    private String hostName;
    private String ip;
    private int nasnum;
    private int sortnum;
    private String port;
    private String rate;
    private String markid;
    private String provinceName;
    private String cityName;
    /**
     * Kept as a string and replaceable through setSpeed.
     */
    private String speed;
    private String countryLong;
    /**
     * An empty value marks a line removed from the server list; RecentLinesFragment refuses to
     * select such a line.
     */
    private String countryShort;
    private int collected;
    /**
     * Selection flag for the multi-select pages; MyLineFragment treats only 1 as checked.
     */
    private int checked;
    private int mode;
    private String modekey;
    private int localremote;
    private String configname;

    /**
     * Only part of the arguments are stored: score, ping, sessions, uptime, users, traffic, log
     * type, operator, message, config data, quality, city, type, region name and the coordinates
     * are accepted and dropped, while collectid and isCheck land in collected and checked.
     */
    public ServerLine(String hostName, String ip, int nasnum, int sortnum, String port, String rate, String markid,
                      String provinceName, String cityName, String score, String ping, String speed,
                      String countryLong, String countryShort, String numVpnSessions, String uptime,
                      String totalUsers, String totalTraffic, String logType, String operator, String message,
                      String configData, int quality, String city, int type, String regionName, double lat,
                      double lon, int collectid, int isCheck, int mode, String modekey, int localremote,
                      String configname) {
        this.hostName = hostName;
        this.ip = ip;
        this.nasnum = nasnum;
        this.sortnum = sortnum;
        this.port = port;
        this.rate = rate;
        this.markid = markid;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.collected = collectid;
        this.checked = isCheck;
        this.mode = mode;
        this.modekey = modekey;
        this.localremote = localremote;
        this.configname = configname;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public int getNasnum() {
        return nasnum;
    }

    public int getSortnum() {
        return sortnum;
    }

    public String getPort() {
        return port;
    }

    public String getRate() {
        return rate;
    }

    public String getMarkid() {
        return markid;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public int getMode() {
        return mode;
    }

    public String getModekey() {
        return modekey;
    }

    public int getLocalremote() {
        return localremote;
    }

    public String getConfigname() {
        return configname;
    }
}
