/*
 * Holds the app's runtime configuration, session and account values in plain fields of one object,
 * which the activities obtain by casting getApplicationContext(). Setters fill the fields and
 * getters read them back, with no checks or conversion in between. onCreate stores the object in a
 * static field so that getInstance can reach it from anywhere. Values live only in memory for the
 * life of the process. The exception is the selected area and line names, which loadSelection
 * copies in from AppSettings. The web and wap domains kept here are what the page activities use
 * to build their addresses.
 */
package com.daldalia.huohupubnet;

import com.daldalia.huohupubnet.util.AppSettings;

/**
 * 应用级设置上下文。
 */
public class AppController extends AppContext {
    /**
     * Static handle written only by onCreate, so it stays null until the framework has created
     * this object.
     */
    private static AppController instance;

    /**
     * Returns the object registered in onCreate, or null if called before onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Session fields start as null (and false for loggedIn) and change only through their setters,
     * which accept any value, including null or empty strings.
     */
    private  String sessionToken;
    private  String userName;
    private String apiDomain;
    private String imageDomain;
    private boolean loggedIn;
    private String channel;

    /**
     * This is the one int setting with a nonzero default; maxRetries, pageSize and the other ints
     * below start at 0 until their setters run.
     */
    private int refreshInterval = 60;

    /**
     * Stores the value exactly as given, so zero or negative intervals are kept as they are.
     */
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    private String shareUrl;

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    private String serverUrl;

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    private String mirrorUrl;

    private String appName;

    private String appKey;

    private String agentName;

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Tuning numbers are stored as given with no range check, and each reads as 0 until it has
     * been set.
     */
    private int maxRetries;
    private int pageSize;
    private int timeoutMillis;
    private int maxConnections;
    private int cacheSize;
    /**
     * Contact and link strings are read back unchanged by their getters and stay null until set.
     */
    private String contactEmail;
    private String privacyUrl;
    private String termsUrl;
    private String webDomain;
    private String wapDomain;
    private String supportPhone;
    private String feedbackUrl;

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStubToggleB(boolean enabled) {
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setMirrorUrl(String mirrorUrl) {
        this.mirrorUrl = mirrorUrl;
    }

    public void setStubToggleC(boolean enabled) {
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setStubToggleD(boolean enabled) {
    }

    public String getMirrorUrl() {
        return mirrorUrl;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setStubToggleE(boolean enabled) {
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setStubToggleF(boolean enabled) {
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppName() {
        return appName;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setFeedbackUrl(String feedbackUrl) {
        this.feedbackUrl = feedbackUrl;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setApiDomain(String apiDomain) {
        this.apiDomain = apiDomain;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setImageDomain(String imageDomain) {
        this.imageDomain = imageDomain;
    }

    /**
     * The superclass setup runs first, and only after that is this object published as the shared
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From here on getInstance returns this object instead of null.
        instance = this;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setWapDomain(String wapDomain) {
        this.wapDomain = wapDomain;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public void setStubText(String text) {
    }

    public String getChannel() {
        return channel;
    }

    public void setWebDomain(String webDomain) {
        this.webDomain = webDomain;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public String getApiDomain() {
        return apiDomain;
    }

    public String getImageDomain() {
        return imageDomain;
    }

    public String getUserName() {
        return userName;
    }

    public String getWapDomain() {
        return wapDomain;
    }

    public String getWebDomain() {
        return webDomain;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Update, domain and account values are all kept as raw strings, and nothing here parses or
     * validates them, so readers must interpret the text themselves.
     */
    private String latestVersion;
    private String forceUpdate;
    private String sysDomainName;
    private String sys2DomainName;
    private String sys3DomainName;
    private String web2DomainName;
    private String downloadUrl;
    private String localPublicIp;
    /**
     * Kept only in this in-memory field; no method in this class writes it anywhere else.
     */
    private String password;
    private String remainStr;
    private String mobile;
    private String validityValue;
    private String lineUpdateTime;
    private String configName;
    /**
     * Both selection names hold whichever came last: a value from their setters or a value copied
     * by loadSelection.
     */
    private String selectedAreaName;
    private String selectedLineName;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getSysDomainName() {
        return sysDomainName;
    }

    public void setSysDomainName(String sysDomainName) {
        this.sysDomainName = sysDomainName;
    }

    public String getSys2DomainName() {
        return sys2DomainName;
    }

    public void setSys2DomainName(String sys2DomainName) {
        this.sys2DomainName = sys2DomainName;
    }

    public String getSys3DomainName() {
        return sys3DomainName;
    }

    public void setSys3DomainName(String sys3DomainName) {
        this.sys3DomainName = sys3DomainName;
    }

    public void setWeb2DomainName(String web2DomainName) {
        this.web2DomainName = web2DomainName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getLocalPublicIp() {
        return localPublicIp;
    }

    public void setLocalPublicIp(String localPublicIp) {
        this.localPublicIp = localPublicIp;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemainStr() {
        return remainStr;
    }

    public void setRemainStr(String remainStr) {
        this.remainStr = remainStr;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 充值模式："2" 表示帐户还有剩余时间。
     */
    public String getValidityValue() {
        return validityValue;
    }

    public void setValidityValue(String validityValue) {
        this.validityValue = validityValue;
    }

    public String getLineUpdateTime() {
        return lineUpdateTime;
    }

    public void setLineUpdateTime(String lineUpdateTime) {
        this.lineUpdateTime = lineUpdateTime;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getSelectedAreaName() {
        return selectedAreaName;
    }

    public void setSelectedAreaName(String selectedAreaName) {
        this.selectedAreaName = selectedAreaName;
    }

    public String getSelectedLineName() {
        return selectedLineName;
    }

    public void setSelectedLineName(String selectedLineName) {
        this.selectedLineName = selectedLineName;
    }

    /**
     * 从设置中重新读取上次选择的地区和线路。
     */
    public void loadSelection() {
        // Both names are overwritten with the stored ones even if the setters ran before. Call
        // this after AppSettings has been written to pick up the latest choice.
        selectedAreaName = AppSettings.getSelectAreaName();
        selectedLineName = AppSettings.getSelectLineName();
    }
}
