/*
 * Keeps the app's local SQLite data: a PIN, PAM server registrations, OTP login registrations, a
 * settings row and per-server device addresses. It offers one method for each read, write, count
 * or delete. The constructor builds and migrates the schema itself by probing SQLITE_MASTER, since
 * onCreate and onUpgrade are empty, and it ends by closing the connection. Every other method
 * follows one pattern: get a handle from getWritableDatabase into the shared database field, run
 * one statement (writes inside a transaction), then close that handle in finally. Errors are
 * printed and swallowed, so callers get an empty record, an empty or partial list, or zero instead
 * of an exception.
 */
package app.store;

import util.GattHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper only for its file naming and connection handling; table creation and
 * column migration live in the constructor, not in the helper hooks.
 */
public final class BaropamDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Connection shared by all methods; each method overwrites it with a fresh handle on entry and
     * closes it on exit, so between calls it holds a closed handle.
     */
    public SQLiteDatabase database;

    public BaropamDatabaseHelper(Context context) {
        // Opens or creates "baropam.db" at version 1 with the default cursor factory; because the
        // version passed here never changes, onUpgrade is not reached.
        super(context, "baropam.db", null, 1);
        // On a new file this runs the empty onCreate, so the file starts with no tables until the
        // checks below run.
        this.database = this.getWritableDatabase();

        // Creates any missing table, column or view; each COUNT(*) query returns a single row
        Cursor cursor = null;
        try {

            // Counting SQLITE_MASTER entries with this exact name gives 1 when the table exists
            // and 0 when it does not.
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_PININFO'",null);
            cursor.moveToFirst();

            // The break makes the body run at most once, so the loop acts as an if on the single
            // count row.
            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // Columns are declared without types, so SQLite keeps each value in the
                    // storage class it was given; making PIN_DT the primary key makes a second
                    // insert with the same PIN_DT fail.
                    this.database.execSQL("CREATE TABLE BAROPAM_PININFO (" + 
                                          "PIN_DT, " + 
                                          "PIN_NO, " + 
                                          "PRIMARY KEY(PIN_DT ASC))");
                    
                }
                break;
            }
            // Closed before the variable is reused, because the finally block only closes the
            // cursor the variable last held.
            cursor.close();
            

            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_SVRINFO'",null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                   // Server registrations are keyed by REG_DT, which updateServerInfo,
                   // getServerInfo and deleteServerInfo use to pick a row.
                   this.database.execSQL("CREATE TABLE BAROPAM_SVRINFO (" +
                                         "REG_DT, " + 
                                         "SERVER_NAME, " + 
                                         "HOSTNAME, " + 
                                         "SECURE_KEY, " + 
                                         "CYCLE_TIME, " + 
                                         "PRIMARY KEY(REG_DT ASC))"); 
                }
                break;
            }            
            cursor.close();
                

            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROOTP_LOGININFO'",null);
            cursor.moveToFirst();
                
            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // Login registrations are also keyed by REG_DT, and updateLoginInfo matches
                    // rows on it.
                    this.database.execSQL("CREATE TABLE BAROOTP_LOGININFO (" +
                                          "REG_DT, " + 
                                          "SYSTEM_NM, " + 
                                          "LOGIN_ID, " + 
                                          "CYCLE_TIME, " + 
                                          "PRIMARY KEY(REG_DT ASC))");
                }
                break;
            }
            cursor.close();
            

            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_SETINFO'",null);
            cursor.moveToFirst();
                
            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // The settings table has no key; the code treats it as holding one row, which
                    // the insert below creates. DELAY_TIME and RX_DBM fall back to '5' and '90'
                    // when an insert omits them.
                    this.database.execSQL("CREATE TABLE BAROPAM_SETINFO (" +
                                          "APP_CODE, " +
                                          "LOGIN_SCR_YN, " +
                                          "MENU_CHOICE, " +
                                          "INTRO_SCR_YN, " +
                                          "PHONE_NO, " +
                                          "OTA_KEY, " +
                                          "BLE_YN, " +
                                          "DELAY_TIME DEFAULT '5', " + 
                                          "SVR_CNT, " +
                                          "RX_DBM DEFAULT '90')");
                    
                    // Seeds the first settings row; the arguments map in order to appCode,
                    // loginScreenYn, menuChoice, introScreenYn, bleYn and rxDbm. This runs only
                    // when the table was just created, so reopening an existing file adds no
                    // second row.
                    this.insertSetInfo("kr","N","all","N","N","90");
                    // insertSetInfo closes the connection in its finally block, so a new handle is
                    // needed before the remaining schema checks can query.
                    this.database = this.getWritableDatabase();
                }
                break;
            }
            cursor.close();
            

            // Finds settings tables created before SVR_CNT existed by searching the stored CREATE
            // statement text; a table made by the statement above already contains the name and is
            // left alone.
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_SETINFO' AND SQL LIKE '%SVR_CNT%'",null);
            cursor.moveToFirst();
                
            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // ADD appends the column at the end, and rows that already exist read the
                    // default 'N'.
                    this.database.execSQL("ALTER TABLE BAROPAM_SETINFO ADD SVR_CNT DEFAULT 'N' ");
                }
                break;
            }
            cursor.close();
                    
            
            // Same check for RX_DBM; once the column is added, existing rows read '90'.
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_SETINFO' AND SQL LIKE '%RX_DBM%'",null);
            cursor.moveToFirst();
                
            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    this.database.execSQL("ALTER TABLE BAROPAM_SETINFO ADD RX_DBM DEFAULT '90' ");
                }
                break;
            }
            cursor.close();
            

            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_DEVICEINFO'",null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // The composite key lets one address appear under several servers but only
                    // once per server; saveDevice relies on it for its replace.
                    this.database.execSQL("CREATE TABLE BAROPAM_DEVICEINFO (" + 
                                          "SERVER_NAME, " + 
                                          "DEVICE_ADDR, " + 
									      "IS_ACTIVE DEFAULT 'Y', " +                                          
                                          "PRIMARY KEY(SERVER_NAME, DEVICE_ADDR))");
			    }
                break;
            }
            cursor.close();
            

    		// Adds IS_ACTIVE to device tables created without it; existing devices then read 'Y'.
    		cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'BAROPAM_DEVICEINFO' AND SQL LIKE '%IS_ACTIVE%'",null);
    		cursor.moveToFirst();
    			
    		while(!(cursor.isAfterLast())) {
    			if(cursor.getInt(0) == 0) {
    				this.database.execSQL("ALTER TABLE BAROPAM_DEVICEINFO ADD IS_ACTIVE DEFAULT 'Y' ");
    			}
    			break;
    		}
    		cursor.close();


            // The view has to be created after both source tables exist, because it selects from
            // them.
            cursor = this.database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'VW_SVRINFO'",null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                if(cursor.getInt(0) == 0) {
                    // UNION ALL keeps names that occur in both tables or more than once;
                    // getServerNames removes exact duplicates with DISTINCT.
                    this.database.execSQL("CREATE VIEW VW_SVRINFO(SERVER_NAME) AS           " +
                                          "SELECT SERVER_NAME FROM BAROPAM_SVRINFO      " +
                                          "UNION ALL                                    " +
                                          "SELECT SYSTEM_NM   FROM BAROOTP_LOGININFO");
                }
                break;
            }
            cursor.close();
            

        }
        catch (Exception e) {
            // A failure at any step skips all later schema steps, and the constructor still
            // returns normally.
            e.printStackTrace();
        } finally {
		    // Covers an exception thrown between a rawQuery and its close, while the cursor is
		    // still open.
		    if(cursor != null) cursor.close();
		    // Leaves the helper holding a closed handle; each public method opens its own.
		    this.database.close();
        }
    }
    
    /**
     * Left empty; tables are created by the SQLITE_MASTER checks in the constructor instead.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
    
    }
    
    /**
     * Left empty; new columns are added by the constructor's LIKE checks on SQLITE_MASTER rather
     * than by version numbers.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
    
    /**
     * Closes only the handle in the database field instead of delegating to
     * SQLiteOpenHelper.close.
     */
    @Override
    public final void close() {
        this.database.close();
    }
                      
    //--------------------------------------------------------------------------------------------
    // PIN_INFO
    //--------------------------------------------------------------------------------------------
    public final void insertPin(String pinDt, String pinNo) {
        try {
            if(pinNo.length() > 0) {
                pinNo = GattHelper.encrypt(pinNo, GattHelper.getKey());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Opened only after encryption succeeds, so the early return leaves no handle behind.
        this.database = this.getWritableDatabase();
        
        try {
            ContentValues pin = new ContentValues();
            pin.put("PIN_DT", pinDt);
            pin.put("PIN_NO", pinNo);

            // insert reports a PIN_DT clash by returning -1 rather than throwing, so the
            // transaction is still marked successful and commits nothing.
            this.database.beginTransaction();
            this.database.insert("BAROPAM_PININFO", null, pin);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
                // Commits when setTransactionSuccessful was reached and rolls back otherwise; the
                // close that follows ends this call's connection.
                this.database.endTransaction();
                this.database.close(); 
        }        
    }
    
    /**
     * Encrypts the PIN the same way as insertPin, then writes it to PIN_NO.
     */
    public final void updatePin(String pinNo) {
        try {
            if(pinNo.length() > 0) {
                pinNo = GattHelper.encrypt(pinNo, GattHelper.getKey());
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.database = this.getWritableDatabase();
        
        StringBuilder updateQuery = new StringBuilder("UPDATE                         ");
        updateQuery.append("BAROPAM_PININFO    ");
        updateQuery.append("SET                        ");
        // There is no WHERE clause, so every row in BAROPAM_PININFO gets the new value; with no
        // rows, nothing is written.
        updateQuery.append("PIN_NO = ?");

        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(), new Object[] { pinNo });
            this.database.setTransactionSuccessful();
            
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
    }
    
    /**
     * Reads PIN_DT and the decrypted PIN_NO. The loop overwrites the record on each row, so with
     * several rows the last one returned wins, and with none the record keeps its default fields.
     */
    public final BaropamRecord getPinInfo() {
        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("PIN_DT, PIN_NO     ");
        selectQuery.append("FROM                       BAROPAM_PININFO");
        
        BaropamRecord R = new BaropamRecord();
        
        try {
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                R.pinDt = cursor.getString(0);
                // If decryption throws, the catch ends the loop with pinDt already set and pinNo
                // left at its default.
                R.pinNo = GattHelper.decrypt(cursor.getString(1));

                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return R;
    }
    
    //--------------------------------------------------------------------------------------------
    // SET_INFO
    //--------------------------------------------------------------------------------------------
    public final void insertSetInfo(final String appCode, final String loginScreenYn, final String menuChoice, final String introScreenYn, final String bleYn, final String rxDbm) {
        this.database = this.getWritableDatabase();
        
        try {
            ContentValues set = new ContentValues();
            set.put("APP_CODE", appCode);
            set.put("LOGIN_SCR_YN", loginScreenYn);
            set.put("MENU_CHOICE", menuChoice);
            set.put("INTRO_SCR_YN", introScreenYn);
            set.put("PHONE_NO", "");
            set.put("OTA_KEY", "0");
            set.put("BLE_YN", bleYn);
            set.put("SVR_CNT", "N");
            set.put("RX_DBM", rxDbm);

            this.database.beginTransaction();
            this.database.insert("BAROPAM_SETINFO", null, set);
            this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            // Closing here is why the constructor fetches a new handle after calling this method.
            this.database.close(); 
        }
    }
    
    /**
     * Rewrites six settings columns and resets SVR_CNT to 'N' on every row, since there is no
     * WHERE clause.
     */
    public final void updateSetInfo(final String appCode, final String loginScreenYn, final String menuChoice, final String introScreenYn, final String bleYn, final String rxDbm) {
        this.database = this.getWritableDatabase();
        
        StringBuilder updateQuery = new StringBuilder("UPDATE                         ");
        updateQuery.append("BAROPAM_SETINFO    ");
        updateQuery.append("SET                        ");
        updateQuery.append("APP_CODE     = ?       ");
        updateQuery.append(",LOGIN_SCR_YN = ?       ");
        updateQuery.append(",MENU_CHOICE  = ?       ");
        updateQuery.append(",INTRO_SCR_YN = ?       ");
        updateQuery.append(",BLE_YN       = ?       ");
        // SVR_CNT is written as a literal in the SQL, so the bind array holds six values for the
        // six placeholders, in the same order as the SET list.
        updateQuery.append(",SVR_CNT      = '").append("N").append("'       ");
        updateQuery.append(",RX_DBM       = ?");
        
        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(),
                    new Object[] { appCode, loginScreenYn, menuChoice, introScreenYn, bleYn, rxDbm });
            this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
    }
    
    /**
     * Sets PHONE_NO on every settings row.
     */
    public final void updatePhoneNo(String phoneNo) {
        this.database = this.getWritableDatabase();
    
        StringBuilder updateQuery = new StringBuilder("UPDATE                         ");
        updateQuery.append("BAROPAM_SETINFO    ");
        updateQuery.append("SET                        ");
        updateQuery.append("PHONE_NO = ?");
        
        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(), new Object[] { phoneNo });
            this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
        
        
    }
    
    /**
     * Sets OTA_KEY on every settings row.
     */
    public final void updateOtaKey(String otaKey) {
        this.database = this.getWritableDatabase();
        
        StringBuilder updateQuery = new StringBuilder("UPDATE                         ");
        updateQuery.append("BAROPAM_SETINFO    ");
        updateQuery.append("SET                        ");
        updateQuery.append("OTA_KEY = ?");
        
        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(), new Object[] { otaKey });
            this.database.setTransactionSuccessful();
        }   
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
    }

    /**
     * Reads nine settings columns by position, without DELAY_TIME. With several rows the last one
     * returned is kept; with none, the fields stay at their defaults.
     */
    public final BaropamRecord getSetInfo() {
        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("APP_CODE, LOGIN_SCR_YN, MENU_CHOICE, INTRO_SCR_YN, PHONE_NO, OTA_KEY, BLE_YN, SVR_CNT, RX_DBM    ");
        selectQuery.append("FROM                       BAROPAM_SETINFO");  

        BaropamRecord R = new BaropamRecord();
        
        try {
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                R.appCode  = cursor.getString(0);
				R.loginScreenYn  = cursor.getString(1);
                R.menuChoice  = cursor.getString(2);
                R.introScreenYn  = cursor.getString(3);
                R.phoneNo  = cursor.getString(4);
                R.otaKey  = cursor.getString(5);
                R.bleYn = cursor.getString(6);
                R.svrCnt = cursor.getString(7);
                R.rxDbm = cursor.getString(8);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return R;
    }
    
    /**
     * COUNT(*) yields exactly one row, so the loop reads it once; any error also gives 0, which a
     * caller cannot tell apart from an empty table.
     */
    public final int countSetInfo() {
        int count = 0;

        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("COUNT(*)           ");
        selectQuery.append("FROM                       BAROPAM_SETINFO");  
        
        try {
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return count;
    }
    
    //--------------------------------------------------------------------------------------------
    // SERVER_INFO
    //--------------------------------------------------------------------------------------------
    public final void insertServerInfo(final BaropamRecord R) {
        this.database = this.getWritableDatabase();
        
        try {
            ContentValues server = new ContentValues();
            server.put("REG_DT", R.regDt);
            server.put("SERVER_NAME", R.serverName);
            server.put("HOSTNAME", R.serverName);
            server.put("SECURE_KEY", R.secureKey);
            server.put("CYCLE_TIME", R.cycleTime);

            this.database.beginTransaction();
            this.database.insert("BAROPAM_SVRINFO", null, server);
            this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
    }
    
    /**
     * Updates the row whose REG_DT equals R.regDt, while HOSTNAME keeps its inserted value. If no
     * row matches, nothing changes and no error is raised.
     */
    public final void updateServerInfo(BaropamRecord R) {
        this.database = this.getWritableDatabase();

        StringBuilder updateQuery = new StringBuilder("UPDATE                         ");
        updateQuery.append("BAROPAM_SVRINFO    ");
        updateQuery.append("SET                        ");
        updateQuery.append("SERVER_NAME = ?       ");

    
        updateQuery.append(",SECURE_KEY  = ?       ");
        updateQuery.append(",CYCLE_TIME  = ?    ");
        updateQuery.append("WHERE                      ");
        updateQuery.append("REG_DT      = ?");
        
        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(),
                    new Object[] { R.serverName, R.secureKey, R.cycleTime, R.regDt });
            this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
        
        
    }

    /**
     * An empty regDt drops the filter and reads every row, keeping the last; a given regDt matches
     * at most one row because REG_DT is the key.
     */
    public final BaropamRecord getServerInfo(String regDt) {
        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("REG_DT, SERVER_NAME, SECURE_KEY, CYCLE_TIME    ");
        selectQuery.append("FROM                       BAROPAM_SVRINFO");  

        BaropamRecord R = new BaropamRecord();
        String[] args = null;

        try {
            
            if(!"".equals(regDt)) {
                // The spaces separate WHERE from the table name, because the FROM part ends
                // without a trailing space.
                selectQuery.append("    ");
                selectQuery.append("WHERE                      ");
                selectQuery.append("REG_DT = ?");
                args = new String[] { regDt };
            }
            
            cursor = this.database.rawQuery(selectQuery.toString(),args);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                R.regDt = cursor.getString(0);
                R.serverName = cursor.getString(1);
                R.secureKey = cursor.getString(2);
                R.cycleTime = cursor.getString(3);

                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return R;
    }
    
    /**
     * Lists names from the view, so both server and login registrations appear, returned as a raw
     * ArrayList of String.
     */
    public final ArrayList getServerNames() {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        try {
            StringBuilder selectQuery = new StringBuilder("SELECT                              ");
            selectQuery.append("DISTINCT SERVER_NAME    ");
            selectQuery.append("FROM                            ").append("VW_SVRINFO          ");  

            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();
       
            // DISTINCT compares full names before trimming, so "a/x" and "a/y" both yield "a" and
            // the list can hold duplicates. A NULL name throws, which ends the loop and returns
            // the names read so far.
            while(!(cursor.isAfterLast())) {
                // Only the part before the first '/' is kept
                A.add((cursor.getString(0)).split("/")[0].trim());

                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return A;
    }

    /**
     * Distinct server names that have at least one device row, returned as stored, without the '/'
     * trimming that getServerNames applies.
     */
    public final ArrayList getDeviceServerNames() {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        try {
            StringBuilder selectQuery = new StringBuilder("SELECT                              ");
            selectQuery.append("DISTINCT SERVER_NAME    ");
            selectQuery.append("FROM                            ").append("BAROPAM_DEVICEINFO  ");  

            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();
       
            while(!(cursor.isAfterLast())) {
                A.add(cursor.getString(0));

                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return A;
    }    
    
    /**
     * whereClause is appended verbatim after the table name, so it must carry its own WHERE
     * keyword; an empty string counts all rows, and any SQL error returns 0.
     */
    public final int countServerInfo(String whereClause) {
        int count = 0;

        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("COUNT(*)           ");
        selectQuery.append("FROM                       BAROPAM_SVRINFO");  
        
        try {
            
            if(!"".equals(whereClause)) {
                selectQuery.append("    ");
                selectQuery.append(whereClause);
            }
            
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return count;
    }
    
    //--------------------------------------------------------------------------------------------
    // LOGIN_INFO
    //--------------------------------------------------------------------------------------------
    public final void insertLoginInfo(BaropamRecord R) {
        this.database = this.getWritableDatabase();
        
        try {
            ContentValues login = new ContentValues();
            login.put("REG_DT", R.regDt);
            login.put("SYSTEM_NM", R.systemName);
            login.put("LOGIN_ID", R.loginId);
            login.put("CYCLE_TIME", R.cycleTime);

            this.database.beginTransaction();
            this.database.insert("BAROOTP_LOGININFO", null, login);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close(); 
        }
    }

    /**
     * Updates SYSTEM_NM, LOGIN_ID and CYCLE_TIME of the row matching R.regDt, with R.regDt bound
     * last for the WHERE.
     */
    public final void updateLoginInfo(BaropamRecord R) {
        this.database = this.getWritableDatabase();
        
        StringBuilder updateQuery = new StringBuilder("UPDATE                           ");
        updateQuery.append("BAROOTP_LOGININFO    ");
        updateQuery.append("SET                          ");
        updateQuery.append("SYSTEM_NM  = ?       ");
        updateQuery.append(",LOGIN_ID   = ?       ");
        updateQuery.append(",CYCLE_TIME = ?    ");
        updateQuery.append("WHERE                        ");
        updateQuery.append("REG_DT     = ?");
        
        try {
            this.database.beginTransaction();
            this.database.execSQL(updateQuery.toString(),
                    new Object[] { R.systemName, R.loginId, R.cycleTime, R.regDt });
            this.database.setTransactionSuccessful();

        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally {
                this.database.endTransaction();
                this.database.close(); 
        }       
    }
    
    /**
     * Same contract as countServerInfo, applied to BAROOTP_LOGININFO.
     */
    public final int countLoginInfo(String whereClause) {
        int count = 0;

        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                           ");
        selectQuery.append("COUNT(*)             ");
        selectQuery.append("FROM                         BAROOTP_LOGININFO");  
        
        try {
            
            if(!"".equals(whereClause)) {
                selectQuery.append("    ");
                selectQuery.append(whereClause);
            }
            
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return count;
    }
    
    //--------------------------------------------------------------------------------------------
    // COMBINED
    //--------------------------------------------------------------------------------------------
    public final ArrayList getAllRegistrations() {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        try {
            StringBuilder selectQuery = new StringBuilder("SELECT                           ");
            // The union matches columns by position, not by name, so each SELECT must list exactly
            // five columns in this order.
            selectQuery.append("REG_DT, SERVER_NAME, SECURE_KEY, 'PAM'   , CYCLE_TIME    ");
            selectQuery.append("FROM                         BAROPAM_SVRINFO  ");
            selectQuery.append("UNION ALL                ");
            selectQuery.append("SELECT                           ");
            selectQuery.append("REG_DT, SYSTEM_NM  , 'OTP'     , LOGIN_ID, CYCLE_TIME    ");
            selectQuery.append("FROM                         BAROOTP_LOGININFO");
            
            
            // Without ORDER BY, SQLite guarantees no order across or within the two halves of the
            // union.
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();

            // Each row gets a new record, unlike getServerInfo, which reuses one record and keeps
            // only the last row.
            while(!(cursor.isAfterLast())) {
                BaropamRecord R = new BaropamRecord();
                
                R.regDt  = cursor.getString(0);
                R.serverName  = cursor.getString(1);
                R.secureKey  = cursor.getString(2);
                R.loginId  = cursor.getString(3);
                R.cycleTime  = cursor.getString(4);
                
                A.add(R);
                
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return A;
    }
    
    /**
     * Substring search on SERVER_NAME, sorted ascending; an empty serverName returns every server
     * row. LIKE ignores case for ASCII letters, and any % or _ in the input acts as a wildcard.
     */
    public final ArrayList searchServerInfo(String serverName) {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("REG_DT, SERVER_NAME, SECURE_KEY, CYCLE_TIME    ");
        selectQuery.append("FROM                       BAROPAM_SVRINFO");  
        String[] args = null;
        
        try {
            
            if(!"".equals(serverName)) {
                selectQuery.append("    ");
                selectQuery.append("WHERE                      ");
                selectQuery.append("SERVER_NAME LIKE ?");
                // Wrapping the text in % makes "ab" match any name containing it, such as "lab1".
                args = new String[] { "%" + serverName + "%" };
            }      
            selectQuery.append("    ");
            selectQuery.append("ORDER BY                   ");
            selectQuery.append("SERVER_NAME ASC");
            
            cursor = this.database.rawQuery(selectQuery.toString(),args);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                BaropamRecord R = new BaropamRecord();
                
                R.regDt = cursor.getString(0);
                R.serverName = cursor.getString(1);
                R.secureKey = cursor.getString(2);
                R.cycleTime = cursor.getString(3);
                
                A.add(R);
                
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return A;
    }

    /**
     * Despite the parameter name, matches the text against SYSTEM_NM or LOGIN_ID of login rows,
     * sorted by SYSTEM_NM; empty text returns every login row.
     */
    public final ArrayList searchLoginInfo(String serverName) {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        StringBuilder selectQuery = new StringBuilder("SELECT                           ");
        selectQuery.append("REG_DT, SYSTEM_NM, LOGIN_ID, CYCLE_TIME    ");
        selectQuery.append("FROM                         BAROOTP_LOGININFO");  
        String[] args = null;
        
        try {

            if(!"".equals(serverName)) {
                selectQuery.append("    ");
                selectQuery.append("WHERE                        ");
                selectQuery.append("SYSTEM_NM LIKE ?");
                selectQuery.append("    ");
                selectQuery.append("OR  ");
                selectQuery.append("LOGIN_ID  LIKE ?");
                // Two bind values are needed because the pattern appears twice in the SQL.
                args = new String[] { "%" + serverName + "%", "%" + serverName + "%" };
            }    

            selectQuery.append("    ");
            selectQuery.append("ORDER BY                     ");
            selectQuery.append("SYSTEM_NM ASC    ");
            
            cursor = this.database.rawQuery(selectQuery.toString(),args);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                BaropamRecord R = new BaropamRecord();
                
                R.regDt  = cursor.getString(0);
                R.systemName  = cursor.getString(1);
                R.loginId  = cursor.getString(2);
                R.cycleTime  = cursor.getString(3);
                
                A.add(R);
                
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return A;
    }  
    
    /**
     * replace performs INSERT OR REPLACE on the (SERVER_NAME, DEVICE_ADDR) key: a new pair adds a
     * row, and an existing pair has its IS_ACTIVE overwritten.
     */
    public final void saveDevice(String serverName, String deviceAddr, String isActive) {
        this.database = this.getWritableDatabase();
        
        try {
            ContentValues device = new ContentValues();
            device.put("SERVER_NAME", serverName);
            device.put("DEVICE_ADDR", deviceAddr);
            device.put("IS_ACTIVE", isActive);

            this.database.beginTransaction();
            this.database.replace("BAROPAM_DEVICEINFO", null, device);
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
                this.database.endTransaction();
                this.database.close(); 
        }
    }
    /**
     * Addresses for one server; an empty serverName returns the addresses of all servers, where an
     * address registered under two servers appears twice.
     */
    public final ArrayList getDeviceAddresses(String serverName) {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        StringBuilder selectQuery = new StringBuilder("SELECT                            ");
        selectQuery.append("DEVICE_ADDR           ");
        selectQuery.append("FROM                          BAROPAM_DEVICEINFO");  
        String[] args = null;
        
        try {

            if(!"".equals(serverName)) {
                selectQuery.append("    ");
                selectQuery.append("WHERE                         ");
                selectQuery.append("SERVER_NAME = ?");
                args = new String[] { serverName };
            }    
            cursor = this.database.rawQuery(selectQuery.toString(),args);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                A.add(cursor.getString(0));
                
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
                if(cursor != null) cursor.close();
                this.database.close();
        }
        return A;
    }
    
    /**
     * Like getDeviceAddresses, but each entry is a record carrying only deviceAddr and isActive.
     */
    public final ArrayList getDevices(String serverName) {
        this.database = this.getWritableDatabase();
        
        Cursor cursor = null;
        ArrayList A = new ArrayList();
        
        StringBuilder selectQuery = new StringBuilder("SELECT                                ");
        selectQuery.append("DEVICE_ADDR, IS_ACTIVE    ");
        selectQuery.append("FROM                              BAROPAM_DEVICEINFO    ");  
        String[] args = null;
        
        try {

            if(!"".equals(serverName)) {
                selectQuery.append("    ");
                selectQuery.append("WHERE                             ");
                selectQuery.append("SERVER_NAME = ?");
                args = new String[] { serverName };
            }    
            cursor = this.database.rawQuery(selectQuery.toString(),args);
            cursor.moveToFirst();

            while(!(cursor.isAfterLast())) {
                BaropamRecord R = new BaropamRecord();
                
                R.deviceAddr = cursor.getString(0);
                R.isActive = cursor.getString(1);
                A.add(R);
                
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
                if(cursor != null) cursor.close();
                this.database.close();
        }
        return A;
    }
    
    /**
     * Number of stored PIN rows; both an empty table and an error give 0.
     */
    public final int countPin() {
        this.database = this.getWritableDatabase();
        Cursor cursor = null;
        StringBuilder selectQuery = new StringBuilder("SELECT                         ");
        selectQuery.append("COUNT(*)           ");
        selectQuery.append("FROM                       BAROPAM_PININFO");  
        
        int count = 0;
        
        try {
            cursor = this.database.rawQuery(selectQuery.toString(),null);
            cursor.moveToFirst();
            
            while(!(cursor.isAfterLast())) {
		count = cursor.getInt(0);
                cursor.moveToNext();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) cursor.close();
            this.database.close();
        }
        return count;
    }
    
    /**
     * Removes every device row of the given server and leaves other servers' rows untouched.
     */
    public final void deleteDeviceInfo(String serverName) {
        this.database = this.getWritableDatabase();
        
        StringBuilder delQuery = new StringBuilder("DELETE                        ");
        delQuery.append("FROM                          ");
        delQuery.append("BAROPAM_DEVICEINFO    ");
        delQuery.append("WHERE                         ");
        delQuery.append("SERVER_NAME = ?");
        
        try {
        	 // Prints the statement with its placeholder, not the bound server name.
        	 System.out.println("deleteDEVICEINFO = [" + delQuery.toString() + "]");
        	    this.database.beginTransaction();
                this.database.execSQL(delQuery.toString(), new Object[] { serverName });
                this.database.setTransactionSuccessful();
        }        
        catch (Exception e) {
            e.printStackTrace();
        } finally { 
                this.database.endTransaction();
                this.database.close();
        }
    }

    /**
     * Deletes the server registration with this REG_DT. Device rows are keyed by server name, not
     * REG_DT, so they remain until deleteDeviceInfo is called.
     */
    public final void deleteServerInfo(String regDt) {
        this.database = this.getWritableDatabase();

        StringBuilder delQuery = new StringBuilder("DELETE                        ");
        delQuery.append("FROM                          ");
        delQuery.append("BAROPAM_SVRINFO    ");
        delQuery.append("WHERE                         ");
        delQuery.append("REG_DT = ?");

        try {
            this.database.beginTransaction();
            this.database.execSQL(delQuery.toString(), new Object[] { regDt });
            this.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
            this.database.close();
        }
    }
 
}
