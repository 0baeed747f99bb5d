package app.store;

/**
 * One row read from or written to BaropamDatabaseHelper's tables. Every field starts empty, so a
 * value that was never read compares equal to "".
 */
public final class BaropamRecord {
    public String regDt = "";
    public String serverName = "";
    public String secureKey = "";
    public String cycleTime = "";
    public String systemName = "";
    public String loginId = "";
    public String deviceAddr = "";
    public String isActive = "";
    public String pinDt = "";
    public String pinNo = "";
    public String appCode = "";
    public String loginScreenYn = "";
    public String menuChoice = "";
    public String introScreenYn = "";
    public String phoneNo = "";
    public String otaKey = "";
    public String bleYn = "";
    public String svrCnt = "";
    public String rxDbm = "";
}
