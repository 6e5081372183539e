/*
 * Keeps the app's offline copy of issues, pages, page elements, articles, sections, Lesezeichen
 * rows, user data and bought issues in one SQLite database, and offers load, save and delete
 * methods over it. A single instance is built by initialize and fetched by getInstance. Most
 * public methods wrap their work in OpenDB and CloseDB, which share one connection through a
 * reference counter, so nested calls reuse it. Saving flows from saveIssues or
 * saveModelWithPagesForIssue into saveIssue, which writes the issue row, its top-level and child
 * elements, articles, relation rows and new sections inside the caller's transaction. Reading goes
 * the other way: issue queries attach pages through getPagesFromIssue, and element queries join
 * elements with their issue and article and then attach child elements. Helpers that open no
 * connection of their own, such as saveIssue, savePageElement, getPagesFromIssue and the relation
 * savers, need a caller that has already called OpenDB.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.obvenix.epaper.EvivaLoginUtils.UserModel;
import de.obvenix.epaper.EvivaLoginUtils.UserProductsModel;
import de.obvenix.epaper.Models.IssuePagesModel;
import de.obvenix.epaper.Models.IssuesModel;
import de.obvenix.epaper.Models.LesezeichenModel;
import de.obvenix.epaper.Models.PageElementModel;
import de.obvenix.epaper.Models.SectionModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data-access singleton around the contents.db database. Its static helper and context are set by
 * the one constructor run that initialize allows, and every instance method shares the sqdb field,
 * so methods that call each other must keep their OpenDB and CloseDB calls balanced.
 */
public class DBConnect {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file: a fresh
     * file runs onCreate, and a lower stored number runs onUpgrade. Raising it is what makes
     * existing installs pick up columns added in onUpgrade.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "contents.db";
    /**
     * Static and assigned by the private constructor. CloseDB closes it when the open count falls
     * to zero and OpenDB reopens through it, so the same helper serves the whole process.
     */
    private static OpenHelper openHelper;
    /**
     * Static context kept from the first initialize call; deleteAllIssues uses it to find the
     * app's files directory, and the user-product methods put its toString into their exception
     * messages.
     */
    private static Context context;
    private SharedPreferences sharedPref;
    private static final String LOG = "DBCONNECT";
    /**
     * Connection handle shared by all methods. OpenDB assigns it only when the counter goes from 0
     * to 1; after CloseDB closes the helper, the field still holds the closed handle until the
     * next first open replaces it.
     */
    private SQLiteDatabase sqdb;

    private static DBConnect instance;
    /**
     * Counts OpenDB calls not yet matched by CloseDB. Example: saveUser opens (1),
     * saveUserProducts opens (2) and closes (1) for a product, then saveUser's finally closes (0),
     * and only then is the helper closed.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Only the first call builds the instance; later calls with another context are ignored, so
     * the stored context is always the one from that first call.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DBConnect(context);
        }
    }

    /**
     * Callers must run initialize first; otherwise this throws IllegalStateException instead of
     * returning null.
     */
    public static synchronized DBConnect getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DBConnect.class.getSimpleName() +
                    " is not initialized, call initialize(..) method first.");
        }

        return instance;
    }

    /**
     * Reached only through initialize. Besides the helper, it opens the private "appconfig"
     * preferences into sharedPref.
     */
    private DBConnect(Context paramContext) {
        context = paramContext;
        openHelper = new OpenHelper(paramContext);
        sharedPref = paramContext.getSharedPreferences("appconfig",Context.MODE_PRIVATE);
    }

    /**
     * Each OpenDB must be paired with exactly one CloseDB, which is why most public methods call
     * it in finally. When sqdb has never been assigned, the counter is left untouched.
     */
    private synchronized void CloseDB(){
        if (sqdb != null && openHelper != null) {
            if (mOpenCounter.decrementAndGet() == 0) {
                // Closing the helper closes the shared connection, so a cursor or transaction
                // still in use by an outer caller at that point would stop working.
                openHelper.close();
            }
        }

    }

    /**
     * Synchronized together with CloseDB, so one thread's increment-and-open step and another
     * thread's decrement-and-close step do not interleave. Nested callers only raise the counter
     * and reuse the connection opened by the outermost caller.
     */
    private synchronized void OpenDB(){
        if(openHelper != null){
            if (mOpenCounter.incrementAndGet() == 1) {
                sqdb = this.openHelper.getWritableDatabase();
                if(!sqdb.isReadOnly()) {
                    // Stops SQLite from building temporary indexes for joins that lack one, so
                    // only the explicit indexes created in onCreate are used.
                    sqdb.execSQL("PRAGMA automatic_index = off;");
                    Cursor walCursor = sqdb.rawQuery("PRAGMA journal_mode=WAL;", null);
                    walCursor.moveToFirst();
                    walCursor.close();
                }
            }
        }
    }

    /**
     * Creates and migrates the schema. It is reached only through OpenDB's getWritableDatabase
     * call, which runs onCreate or onUpgrade before handing back the connection.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context paramContext) {
            super(paramContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        static boolean isColumnExists(SQLiteDatabase db, String table, String columnToFind)
        {
            Cursor cursor = null;

            try
            {
                cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
                int columnIndex = cursor.getColumnIndexOrThrow("name");

                while (cursor.moveToNext())
                {
                    String name = cursor.getString(columnIndex);
                    if(name.equals(columnToFind)) return true;
                }

                return false;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * Runs once for a new database file. Each content table is dropped before it is created,
         * while user and userproducts are created without a drop. The indexes cover the id columns
         * used in the joins and lookups below, which matters because OpenDB turns automatic
         * indexing off.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("drop table if exists Issue;");
            // Holds one row per issue id. The columns sort, isBeilage, valid, beilagen and paywall
            // are filled by saveIssue and read by the issue list queries. The valid column holds a
            // date-time string that those queries compare with datetime('now').
            db.execSQL("CREATE TABLE Issue(id integer primary key autoincrement, " +
                    "issueid int, " +
                    "height double, " +
                    "width double, " +
                    "pubdate text, " +
                    "name text, " +
                    "sort INTEGER, " +
                    "isBeilage INTEGER, " +
                    "valid TEXT," +
                    "beilagen TEXT, " +
                    "paywall INTEGER" +
                    ");");
            db.execSQL("CREATE INDEX ISSUE_issueID_INDEX ON Issue(issueid) ");

            db.execSQL("drop table if exists IssuePage");
            // IssuePage rows are identified by the pair of issueid and pageid. pageSection links a
            // page to a Rubriken sectionname in getSectionsWithoutPageElements.
            db.execSQL("CREATE TABLE IssuePage(id integer primary key autoincrement, " +
                    "issueid int, " +
                    "pageid int, " +
                    "pdfFile text," +
                    "jpegFile text," +
                    "hash text," +
                    "pageno int," +
                    "width double, " +
                    "height double, " +
                    "pageSection text, " +
                    "pageEditionPart text, " +
                    "pageType int, " +
                    "pageInfo text, " +
                    "editionpart text " +
                    ");");
            db.execSQL("CREATE INDEX ISSUEPAGE_issueID_INDEX ON IssuePage(issueid) ");

            db.execSQL("drop table if exists Issue_Rel_Page");
            // Link rows between an issue and its pages. getPagesFromIssue lists a page only when
            // both this link and the IssuePage row carry the issue id.
            db.execSQL("CREATE TABLE Issue_Rel_Page(id integer primary key autoincrement, " +
                    "issueid int, " +
                    "pageid int " +
                    ");");
            db.execSQL("CREATE INDEX ISSUERELPAGE_issueID_INDEX ON Issue_Rel_Page(issueid) ");
            db.execSQL("CREATE INDEX ISSUERELPAGE_pageID_INDEX ON Issue_Rel_Page(pageid) ");

            db.execSQL("drop table if exists IssueArticle;");
            // Article text keyed by articleID and shared by every element whose fk_articleid
            // points at it; saveArtikel keeps one row per articleID by inserting or updating.
            db.execSQL("CREATE TABLE IssueArticle(id integer primary key autoincrement, " +
                    "articleEdition text, " +
                    "articleEditor text, " +
                    "articleID int, " +
                    "articleLargeTeaser text, " +
                    "articleRawText text," +
                    "sectionname text," +
                    "articlesubtitle text," +
                    "artitleteaser text," +
                    "articletext text, " +
                    "articletitle text" +
                    ");");
            db.execSQL("CREATE INDEX ISSUEARTICLE_articleID_INDEX ON IssueArticle(articleID) ");

            db.execSQL("drop table if exists Rubriken;");
            // Sections, matched by sectionname. There is no unique constraint, so the REPLACE in
            // saveSection adds a row each time, and duplicates are avoided only by the
            // isSectionSaved check before it.
            db.execSQL("CREATE TABLE Rubriken(id integer primary key autoincrement, " +
                    "sectionname text, " +
                    "sort int, "+
                    "active int " +
                    ");");

            db.execSQL("drop table if exists Issue_Rel_Element;");
            // Links top-level elements to issues. Child elements get no row here and are reached
            // only through Element_Rel_Parent.
            db.execSQL("CREATE TABLE Issue_Rel_Element(id integer primary key autoincrement, " +
                    "elementID int, " +
                    "issueID int " +
                    ");");
            db.execSQL("CREATE INDEX ISSUERELELEMENT_elementID_INDEX ON Issue_Rel_Element(elementID) ");
            db.execSQL("CREATE INDEX ISSUERELELEMENT_issueID_INDEX ON Issue_Rel_Element(issueID) ");

            db.execSQL("drop table if exists IssuePageElement;");
            // Element position and size fields, image size, section, weight for ordering within a
            // page, article link and page number. elementID is not unique by schema;
            // savePageElement looks it up before inserting.
            db.execSQL("CREATE TABLE IssuePageElement(id integer primary key autoincrement, " +
                    "elementID int, " +
                    "elementImage text, " +
                    "mmHeight double, " +
                    "mmWidth double, " +
                    "mmXBeg double, " +
                    "mmYBeg double, " +
                    "elementheight double, " +
                    "elementwidth double, " +
                    "sectionname text, " +
                    "weight double, " +
                    "fk_articleid int, " +
                    "fk_issueid int, " +
                    "parentElement int,"+
                    "pagenr int,"+
                    "opttext text,"+
                    "href text"+
                    ");");
            db.execSQL("CREATE INDEX ISSUEPAGEELEMENT_elementID_INDEX ON IssuePageElement(elementID) ");
            db.execSQL("CREATE INDEX ISSUEPAGEELEMENT_fkissueID_INDEX ON IssuePageElement(fk_issueid) ");

            db.execSQL("drop table if exists Element_Rel_Parent");
            // Parent-child links between elements. getChildMediaItems and getChildArticleItems
            // find children by parentid.
            db.execSQL("CREATE TABLE Element_Rel_Parent(id integer primary key autoincrement, " +
                    "elementid int, " +
                    "parentid int " +
                    ");");
            db.execSQL("CREATE INDEX ELEMENTRELPARENT_elementID_INDEX ON Element_Rel_Parent(elementid) ");
            db.execSQL("CREATE INDEX ELEMENTRELPARENT_parentID_INDEX ON Element_Rel_Parent(parentid) ");

            db.execSQL("drop table if exists Lesezeichen;");
            // One row per element saved by saveLesezeichen, with its issue id so that
            // deleteLesezeichenByIssueID can remove all rows of an issue together.
            db.execSQL("CREATE TABLE Lesezeichen(id integer primary key autoincrement, " +
                    "issuepageelementid int, "+
                    "issueid int "+
                    ");");
            db.execSQL("CREATE INDEX LESEZEICHEN_issuepageelementID_INDEX ON Lesezeichen(issuepageelementid) ");
            db.execSQL("CREATE INDEX LESEZEICHEN_issueID_INDEX ON Lesezeichen(issueid) ");

            db.execSQL("drop table if exists MediaContent;");
            db.execSQL("CREATE TABLE MediaContent(id integer primary key autoincrement, "+
                    "mediaFile text, "+
                    "mediaID int, "+
                    "mediaType int"+
                    ");");

            db.execSQL("drop table if exists settings;");
            // Login table read by getLegacyLoginData and isUserLogedin and emptied by
            // deleteUserSettings; nothing in this class writes to it.
            db.execSQL("create table settings (login text, passwd text, salutation text, givenname text, surname text, custid text, email text, accesslevel text, product text);");

            // User data and the products per customer, written by saveUser and read by getUser.
            // userproducts rows refer to a user through fk_custid.
            db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, salutation TEXT, givenname TEXT, surname TEXT, custid TEXT, subscriptionnumber TEXT, login TEXT, email TEXT, passwort TEXT, accesslevel INTEGER, session TEXT);");
            db.execSQL("CREATE TABLE userproducts (id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, fk_custid TEXT, productid TEXT, purchaseDate TEXT, expireDate TEXT);");
            // Records the issue ids passed to savePurchasedProduct; isProductPurchased only tests
            // whether such a row exists.
            db.execSQL("drop table if exists BoughtProducts;");
            db.execSQL("CREATE TABLE BoughtProducts(id integer primary key autoincrement, issueid INT);");
        }

        /**
         * Ignores oldVersion and newVersion: each listed column is added only when isColumnExists
         * reports it missing, and new tables use IF NOT EXISTS, so the method can run on any older
         * file and can run again without error. No table is dropped here, so saved content
         * survives the upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            
            if (!isColumnExists(db,"IssuePageElement","href")) {
                db.execSQL("ALTER TABLE IssuePageElement ADD href text;");
            }
            if (!isColumnExists(db,"IssuePage","editionpart")) {
                db.execSQL("ALTER TABLE IssuePage ADD editionpart text;");
            }
            if (!isColumnExists(db,"IssuePage","pageInfo")) {
                db.execSQL("ALTER TABLE IssuePage ADD pageInfo text;");
            }
            if (!isColumnExists(db,"IssuePage","pageType")) {
                db.execSQL("ALTER TABLE IssuePage ADD pageType INTEGER;");
            }
            if (!isColumnExists(db,"Issue","sort")) {
                db.execSQL("ALTER TABLE Issue ADD sort INTEGER;");
            }
            if (!isColumnExists(db,"Issue","isBeilage")) {
                db.execSQL("ALTER TABLE Issue ADD isBeilage int;");
            }
            if (!isColumnExists(db,"Issue","valid")) {
                db.execSQL("ALTER TABLE Issue ADD valid text;");
            }
            if (!isColumnExists(db,"Issue","beilagen")) {
                db.execSQL("ALTER TABLE Issue ADD beilagen text;");
            }
            if (!isColumnExists(db,"Issue","paywall")) {
                db.execSQL("ALTER TABLE Issue ADD paywall int;");
            }
            if (!isColumnExists(db,"IssuePageElement","opttext")) {
                db.execSQL("ALTER TABLE IssuePageElement ADD opttext text;");
            }
            // The user tables are created before their columns are checked, because isColumnExists
            // on a missing table reports the column missing, and the ALTER TABLE that follows
            // would then have no table to alter.
            db.execSQL("CREATE TABLE IF NOT EXISTS user (id INTEGER PRIMARY KEY AUTOINCREMENT, salutation TEXT, givenname TEXT, surname TEXT, custid TEXT, subscriptionnumber TEXT, login TEXT, email TEXT, passwort TEXT, accesslevel INTEGER, session TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS userproducts (id INTEGER PRIMARY KEY AUTOINCREMENT, productname TEXT, fk_custid TEXT, productid TEXT, purchaseDate TEXT, expireDate TEXT);");

            if (!isColumnExists(db,"user","session")) {
                db.execSQL("ALTER TABLE user ADD session TEXT;");
            }

            if (!isColumnExists(db,"userproducts","productid")) {
                db.execSQL("ALTER TABLE userproducts ADD productid TEXT;");
            }

            if (!isColumnExists(db,"userproducts","purchaseDate")) {
                db.execSQL("ALTER TABLE userproducts ADD purchaseDate TEXT;");
            }

            if (!isColumnExists(db,"userproducts","expireDate")) {
                db.execSQL("ALTER TABLE userproducts ADD expireDate TEXT;");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS BoughtProducts(id integer primary key autoincrement, issueid INT);");
        }
    }


    /**
     * Empties the named table inside its own open and close pair. The name is spliced into the SQL
     * text, so it must be one of the table names from the schema above. Failures are only logged.
     */
    public void deleteTable(String tableName){
        try{
            this.OpenDB();
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("delete from " + tableName + ";");
            localSQLiteStatement.executeUpdateDelete();
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
    }

    /**
     * Opens the connection and starts one transaction for the whole list, so the rows for all
     * issues are committed together. saveIssue catches its own exceptions, so one bad issue is
     * logged while the others are still saved. The commit and CloseDB run only when the connection
     * is still open.
     */
    public void saveIssues(LinkedList<IssuesModel> issues){
        this.OpenDB();
        sqdb.beginTransaction();
        Iterator<IssuesModel> localIterator = issues.iterator();
        while(localIterator.hasNext()){
            saveIssue(localIterator.next());
        }
        if(sqdb.isOpen()){
            sqdb.setTransactionSuccessful();
            sqdb.endTransaction();
            this.CloseDB();
        }
    }


    /**
     * Inserts or updates one issue by issueid, then saves its non-ad elements, their children,
     * articles and relation rows, and any section names not yet in Rubriken. It uses sqdb
     * directly, so the caller must already hold the connection from OpenDB; both callers also wrap
     * it in a transaction.
     */
    private void saveIssue(IssuesModel paramIssuesModel) {
        try {
            // Reads the stored values first so the update branch can keep them; count tells
            // whether the issue exists at all.
            String isql = "select id,beilagen, isBeilage, valid, paywall from Issue where issueid =" + paramIssuesModel.id;
            Cursor localCursor = this.sqdb.rawQuery(isql,null);
            String localBeilage = "";
            int localIsBeilage = 0;
            String localValid = "";
            int localPayWall = 0;
            if(localCursor.moveToFirst()){
                localBeilage = localCursor.getString(1);
                localIsBeilage = localCursor.getInt(2);
                localValid = localCursor.getString(3);
                localPayWall = localCursor.getInt(4);
            }
            int count = localCursor.getCount();
            localCursor.close();
            SQLiteStatement localSQLiteStatement;
            // sort value used when the name does not end with a digit
            int sort = 2;
            if(count == 0){
                // New issue: a null beilagen becomes "[]", a null valid becomes a far-future time
                // so the datetime('now') < datetime(valid) filters in the read queries keep the
                // issue, and a null paywall is stored as 1.
                localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO Issue (issueid, height, width, pubdate, name, sort, beilagen, valid, isBeilage, paywall) VALUES (?,?,?,?,?,?,?,?,?,?)");
                // Ids and sizes are bound as text. The INTEGER and REAL affinities of the int and
                // double columns turn such text back into numbers on insert, and the same happens
                // when issueid is compared in the WHERE clauses.
                localSQLiteStatement.bindString(1, String.valueOf(paramIssuesModel.id));
                localSQLiteStatement.bindString(2, String.valueOf(paramIssuesModel.height));
                localSQLiteStatement.bindString(3, String.valueOf(paramIssuesModel.width));
                localSQLiteStatement.bindString(4, paramIssuesModel.pubdate);
                localSQLiteStatement.bindString(5, paramIssuesModel.name);
                try {
                    // Takes the name's last character as sort. Example: a name ending in "3" gives
                    // sort 3, one ending in "12" gives 2, and one ending in a letter throws
                    // NumberFormatException and keeps 2. An empty name makes substring throw
                    // StringIndexOutOfBoundsException, which only the outer catch handles, so the
                    // rest of this issue's saving is skipped.
                    String lastChar = paramIssuesModel.name.substring(paramIssuesModel.name.length() - 1, paramIssuesModel.name.length());
                    sort = Integer.parseInt(lastChar);
                }
                catch (NumberFormatException e){

                }
                localSQLiteStatement.bindLong(6, sort);
                if(paramIssuesModel.beilagen != null){
                    localSQLiteStatement.bindString(7, paramIssuesModel.beilagen);
                }else{
                    localSQLiteStatement.bindString(7, "[]");
                }
                if(paramIssuesModel.valid != null){
                    localSQLiteStatement.bindString(8, paramIssuesModel.valid);
                }else{
                    localSQLiteStatement.bindString(8,"2099-12-31 12:00:00");
                }
                localSQLiteStatement.bindLong(9, paramIssuesModel.isBeilage);
                if(paramIssuesModel.paywall != null){
                    localSQLiteStatement.bindLong(10, paramIssuesModel.paywall ? 1 : 0);
                }else{
                    localSQLiteStatement.bindLong(10, 1);
                }
                localSQLiteStatement.executeInsert();
            } else {
                // Existing issue: every column is rewritten, but beilagen and valid fall back to
                // the stored text when the incoming value is null or empty, isBeilage falls back
                // when it is below 0, and paywall falls back when it is null.
                localSQLiteStatement = this.sqdb.compileStatement("UPDATE Issue SET height =?, width=?, pubdate=?, name=?, sort=?, beilagen=?, valid=?, isBeilage=?,paywall =? WHERE issueid =?");
                localSQLiteStatement.bindString(1, String.valueOf(paramIssuesModel.height));
                localSQLiteStatement.bindString(2, String.valueOf(paramIssuesModel.width));
                localSQLiteStatement.bindString(3, paramIssuesModel.pubdate);
                localSQLiteStatement.bindString(4, paramIssuesModel.name);
                try {
                    String lastChar = paramIssuesModel.name.substring(paramIssuesModel.name.length() - 1, paramIssuesModel.name.length());
                    sort = Integer.parseInt(lastChar);
                }
                catch (NumberFormatException e){

                }
                localSQLiteStatement.bindLong(5, sort);
                if(paramIssuesModel.beilagen != null && !paramIssuesModel.beilagen.isEmpty()){
                    localSQLiteStatement.bindString(6, paramIssuesModel.beilagen);
                }
                else{
                    localSQLiteStatement.bindString(6, localBeilage);
                }
                if(paramIssuesModel.valid != null && !paramIssuesModel.valid.isEmpty()){
                    localSQLiteStatement.bindString(7, paramIssuesModel.valid);
                }else{
                    localSQLiteStatement.bindString(7, localValid);
                }

                // Example: an incoming isBeilage of -1 keeps the stored 0 or 1, while an incoming
                // 0 overwrites a stored 1.
                if(paramIssuesModel.isBeilage > -1){
                    localSQLiteStatement.bindLong(8, paramIssuesModel.isBeilage);
                }else{
                    localSQLiteStatement.bindLong(8, localIsBeilage);
                }
                if(paramIssuesModel.paywall != null){
                    localSQLiteStatement.bindLong(9, paramIssuesModel.paywall ? 1 : 0);
                }else{
                    localSQLiteStatement.bindLong(9, localPayWall);
                }
                // The issue id is bound as text; the INTEGER affinity of issueid makes the
                // comparison numeric, so the row written on insert is found again here.
                localSQLiteStatement.bindString(10, String.valueOf(paramIssuesModel.id));
                localSQLiteStatement.executeUpdateDelete();
            }

            // For each section, each non-ad element is saved together with its link to this issue.
            // Then its childElementsArtikel and childElementsMedia are saved with this element's
            // pe_id as parent. Children get no Issue_Rel_Element row; they are reached later only
            // through Element_Rel_Parent.
            Iterator<SectionModel> localIterator2 = paramIssuesModel.sections.iterator();
            while (localIterator2.hasNext()){
                SectionModel localSectionModel = localIterator2.next();
                Iterator<PageElementModel> localIterator3 = localSectionModel.elements.iterator();
                while (localIterator3.hasNext()) {
                    PageElementModel localPageElementModel = localIterator3.next();
                    if(!localPageElementModel.isAD){
                        this.savePageElement(localPageElementModel);
                        this.saveIssue_Rel_Element(localPageElementModel.pe_id, paramIssuesModel.id);
                        Iterator<PageElementModel> localIterator4 = localPageElementModel.childElementsArtikel.iterator();
                        while (localIterator4.hasNext()) {
                            PageElementModel localPageElementModel3 = localIterator4.next();
                            this.savePageElement(localPageElementModel3, localPageElementModel.pe_id);
                        }
                        Iterator<PageElementModel> localIterator5 = localPageElementModel.childElementsMedia.iterator();
                        while (localIterator5.hasNext()) {
                            PageElementModel localPageElementModel4 = localIterator5.next();
                            this.savePageElement(localPageElementModel4, localPageElementModel.pe_id);
                        }
                    }

                }
                // isSectionSaved matches with LIKE, so a name that differs only in ASCII letter
                // case counts as already saved and no second Rubriken row is added.
                if(!this.isSectionSaved(localSectionModel)){
                    saveSection(localSectionModel);
                }
            }
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
    }

    /**
     * New sections start with active set to 1. An existing section keeps its sort and active
     * values, because saveIssue calls this only for names that isSectionSaved does not find.
     */
    private void saveSection(SectionModel paramSectionModel){
        try{
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO Rubriken (sectionname, sort,active) VALUES (?,?,?)");
            localSQLiteStatement.bindString(1, paramSectionModel.sectionname);
            localSQLiteStatement.bindLong(2, paramSectionModel.sort);
            localSQLiteStatement.bindLong(3, 1);
            localSQLiteStatement.executeInsert();
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
            }
    }

    /**
     * Goes through every issue id, removes its rows with deleteByIssueID, and then deletes the
     * direct entries of the app's files/pdf/<issueid> directory; the directory itself and any
     * non-empty subdirectory stay. The outer OpenDB keeps the counter above zero while
     * deleteByIssueID opens and closes nested, so the cursor's connection stays open during the
     * loop.
     */
    public void deleteAllIssues() {
        try {
            this.OpenDB();
            String isql = "select issueID from Issue order by pubdate asc;";
            Cursor localCursor = this.sqdb.rawQuery(isql,null);
            if(localCursor.moveToFirst()){
                do{
                    this.deleteByIssueID(localCursor.getInt(0),true);
                    String pdfDirPath = context.getApplicationContext().getFilesDir() + "/pdf/" + localCursor.getInt(0);
                    File localFile1 = new File(pdfDirPath);
                    File[] arrayOfFile = localFile1.listFiles();
                    if (arrayOfFile != null) {
                        for (int i = 0; i < arrayOfFile.length; i++) {
                            File localFile2 = arrayOfFile[i];
                            if (localFile2.delete())
                                Log.d("pdfdeleted", localFile2.getName());
                        }
                    }
                }while(localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
    }

    /**
     * Adds an Issue_Rel_Element row unless the pair already exists. Returns the existing row id,
     * the new row id, or -1 when an exception was logged. It needs the caller's open connection.
     */
    private long saveIssue_Rel_Element(Integer elementId, Integer issueId){
        long rowId = -1L;
        try {
            String isql = "select id from Issue_Rel_Element where issueid =" + issueId + " AND elementID = " + elementId;
            Cursor localCursor = this.sqdb.rawQuery(isql,null);
            int count = localCursor.getCount();
            if(localCursor.moveToFirst()){
                rowId = localCursor.getInt(0);
            }

            localCursor.close();
            if(count == 0){
                SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO Issue_Rel_Element (elementID, issueID) VALUES (?,?)");
                localSQLiteStatement.bindLong(1, elementId);
                localSQLiteStatement.bindLong(2, issueId);
                rowId = localSQLiteStatement.executeInsert();
            }
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
        return rowId;
    }

    /**
     * Saves a top-level element: -1 as parent means no Element_Rel_Parent row is written. Like the
     * two-argument form, it uses sqdb without opening it.
     */
    public long savePageElement(PageElementModel paramPageElementModel){
        return savePageElement(paramPageElementModel, -1);
    }

    /**
     * Inserts the element only when no row has this elementID, and leaves an existing row as it
     * is. The parent link (for parentId 0 or more) and the article are written in both cases, so
     * article text is refreshed even for elements already saved. Returns the found or new row id,
     * or 0 when the lookup itself throws. fk_issueid is not among the inserted columns, so it
     * stays NULL for rows created here.
     */
    public long savePageElement(PageElementModel paramPageElementModel, Integer parentId){
        long rowId = 0;
        try{
            String isql = "select id from IssuePageElement where elementID =" + paramPageElementModel.pe_id ;
            Cursor localCursor = this.sqdb.rawQuery(isql,null);
            int count = localCursor.getCount();
            if(localCursor.moveToFirst()){
                rowId = localCursor.getInt(0);
            }
            localCursor.close();
            if(count == 0){
                SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO IssuePageElement (elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , elementheight , elementwidth, sectionname , weight , fk_articleid , parentElement,pagenr,opttext, href) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                localSQLiteStatement.bindLong(1, paramPageElementModel.pe_id);
                // bindString rejects null with IllegalArgumentException, so a model with a null
                // image, section, opttext or href is not inserted; the exception is logged and the
                // parent link and article are skipped as well.
                localSQLiteStatement.bindString(2, paramPageElementModel.elementimage);
                localSQLiteStatement.bindDouble(3, paramPageElementModel.mmHeight);
                localSQLiteStatement.bindDouble(4, paramPageElementModel.mmWidth);
                localSQLiteStatement.bindDouble(5, paramPageElementModel.mmXBeg);
                localSQLiteStatement.bindDouble(6, paramPageElementModel.mmYBeg);
                localSQLiteStatement.bindDouble(7, paramPageElementModel.elementimagesizeHeight);
                localSQLiteStatement.bindDouble(8, paramPageElementModel.elementimagesizeWidth);
                localSQLiteStatement.bindString(9, paramPageElementModel.section);
                localSQLiteStatement.bindDouble(10, paramPageElementModel.weight);
                localSQLiteStatement.bindLong(11, paramPageElementModel.articleID);
                localSQLiteStatement.bindLong(12, parentId);
                localSQLiteStatement.bindLong(13, paramPageElementModel.pagenr);
                localSQLiteStatement.bindString(14,paramPageElementModel.opttext);
                localSQLiteStatement.bindString(15,paramPageElementModel.href);
                rowId = localSQLiteStatement.executeInsert();
            }
            // Child elements are linked to their parent through saveElement_Rel_Parent, which
            // replaces any identical pair already stored.
            if(parentId > -1){
                this.saveElement_Rel_Parent(paramPageElementModel.pe_id, parentId);
            }
            this.saveArtikel(paramPageElementModel);
        }catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
        return rowId;
    }

    /**
     * Inserts or updates the article by articleID, taking the text from the element. articleID is
     * bound as a double; INTEGER affinity stores a whole double such as 42.0 as the integer 42,
     * and the WHERE comparison is numeric either way. Media children, whose articleID is below 1,
     * also get a row here, which getChildMediaItems needs because it joins IssueArticle.
     */
    private void saveArtikel(PageElementModel paramPageElementModel){
        try{
            String query = "select id from IssueArticle where articleID =" + paramPageElementModel.articleID;
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            int count = localCursor.getCount();
            localCursor.close();
            if(count == 0){
                SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO IssueArticle (articleEdition, articleEditor, articleID, articleLargeTeaser, articleRawText,sectionname,articlesubtitle,artitleteaser,articletext, articletitle) VALUES (?,?,?,?,?,?,?,?,?,?)");
                localSQLiteStatement.bindString(1, paramPageElementModel.editionpart);
                localSQLiteStatement.bindString(2, paramPageElementModel.editor);
                localSQLiteStatement.bindDouble(3, paramPageElementModel.articleID);
                localSQLiteStatement.bindString(4, paramPageElementModel.artitlelargeteaser);
                localSQLiteStatement.bindString(5, paramPageElementModel.rawtext);
                localSQLiteStatement.bindString(6,paramPageElementModel.section);
                localSQLiteStatement.bindString(7,paramPageElementModel.articlesubtitle);
                localSQLiteStatement.bindString(8,paramPageElementModel.artitleteaser);
                localSQLiteStatement.bindString(9,paramPageElementModel.articletext);
                localSQLiteStatement.bindString(10,paramPageElementModel.articletitle);
                localSQLiteStatement.executeInsert();
            }
            else{
                SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("UPDATE IssueArticle SET articleEdition=?, articleEditor=?, articleLargeTeaser=?, articleRawText=?, sectionname=?, articlesubtitle=?, artitleteaser=?, articletext=?, articletitle=? WHERE articleID=?;");
                localSQLiteStatement.bindString(1, paramPageElementModel.editionpart);
                localSQLiteStatement.bindString(2, paramPageElementModel.editor);
                localSQLiteStatement.bindString(3, paramPageElementModel.artitlelargeteaser);
                localSQLiteStatement.bindString(4, paramPageElementModel.rawtext);
                localSQLiteStatement.bindString(5, paramPageElementModel.section);
                localSQLiteStatement.bindString(6,paramPageElementModel.articlesubtitle);
                localSQLiteStatement.bindString(7,paramPageElementModel.artitleteaser);
                localSQLiteStatement.bindString(8,paramPageElementModel.articletext);
                localSQLiteStatement.bindString(9,paramPageElementModel.articletitle);
                localSQLiteStatement.bindDouble(10, paramPageElementModel.articleID);
                localSQLiteStatement.executeUpdateDelete();
            }
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
    }
    /**
     * A negative issueid lists every still-valid issue whose name contains "prisma" (LIKE ignores
     * ASCII case). Any other value returns that issue only when it has isBeilage = 1 and is still
     * valid. Rows whose valid text datetime() cannot parse give NULL and are left out. Pages are
     * attached through getPagesFromIssue while this method holds the connection.
     */
    public LinkedList<IssuesModel> GetBeilagen(int issueid) {
        this.OpenDB();
        LinkedList<IssuesModel> localLinkedList = new LinkedList<IssuesModel>();
        String str = issueid < 0 ? "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall from Issue WHERE name LIKE '%prisma%' " +
                "AND datetime('now') <= datetime(valid) ORDER BY pubdate DESC;" : "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall " +
                "from Issue WHERE isBeilage = 1 AND datetime('now') " +
                "<= datetime(valid) AND issueid=" + issueid + " ORDER BY pubdate DESC;";
        try{
            Cursor localCursor = this.sqdb.rawQuery(str, null);
            if(localCursor.moveToFirst()){
                do{
                    IssuesModel model = new IssuesModel();
                    model.id = localCursor.getInt(0);
                    // Sizes are read with getInt, so fractional values are cut off: a stored 297.5
                    // becomes 297.
                    model.height = localCursor.getInt(1);
                    model.width = localCursor.getInt(2);
                    model.pubdate = localCursor.getString(3);
                    model.name = localCursor.getString(4);
                    model.pages = getPagesFromIssue(model.id);
                    model.beilagen = localCursor.getString(5);
                    model.isBeilage = localCursor.getInt(6);
                    model.valid = localCursor.getString(7);
                    // Only a stored 1 counts as a paywall; 0 or NULL gives false.
                    model.paywall = localCursor.getLong(8) == 1 ? true : false;
                    localLinkedList.add(model);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            Log.d("", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Toggles the element: if a row for elementId exists it is deleted and false is returned;
     * otherwise a row is inserted and true is returned. When an exception escapes into the catch,
     * the result falls back to alreadySaved.
     */
    public boolean saveLesezeichen(Integer elementId, Integer issueId){
        boolean ret = false;
        boolean alreadySaved = false;
        try{
            this.OpenDB();
            String queryString = "select id from  Lesezeichen where issuepageelementid=" + elementId + ";";
            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            if(localCursor.getCount() > 0){
                alreadySaved = true;
            }
            localCursor.close();
            if(alreadySaved){
                // deleteLesezeichenByElementID opens and closes nested, which only moves the
                // counter between 2 and 1 here.
                this.deleteLesezeichenByElementID(elementId);
            }else{
                SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO Lesezeichen (issuepageelementid,issueid) VALUES (?,?)");
                localSQLiteStatement.bindLong(1,elementId);
                localSQLiteStatement.bindLong(2,issueId);
                localSQLiteStatement.executeInsert();
                ret = true;
            }
        }
        catch (Exception localException){
            ret = alreadySaved;
        }
        finally{
            this.CloseDB();
        }
        System.gc();
        return ret;
    }

    /**
     * Removes every Lesezeichen row of the issue; deleteByIssueID calls it before its own cleanup.
     */
    public void deleteLesezeichenByIssueID(Integer issueid){
        try{
            this.OpenDB();
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("delete from Lesezeichen where issueid=" + issueid + ";");
            localSQLiteStatement.executeUpdateDelete();
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
    }

    /**
     * Removes the rows for one element, whichever issue they were stored with.
     */
    public void deleteLesezeichenByElementID(Integer elementId){
        try{
            this.OpenDB();
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("delete from Lesezeichen where issuepageelementid=" + elementId + ";");
            localSQLiteStatement.executeUpdateDelete();
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
    }

    /**
     * Deleting the pair before inserting keeps one Issue_Rel_Page row per issue and page, since
     * the table has no unique constraint for REPLACE to act on. It uses the caller's open
     * connection.
     */
    private void savePage_Rel_Issue(Integer issueId, Long pageId){
        try{
            this.sqdb.execSQL("delete from Issue_Rel_Page where issueid=" + issueId + " AND pageid=" + pageId);
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO Issue_Rel_Page (issueid, pageid) VALUES (?,?)");
            localSQLiteStatement.bindLong(1, issueId);
            localSQLiteStatement.bindLong(2, pageId);
            localSQLiteStatement.executeInsert();
        }catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
    }

    /**
     * Same delete-then-insert step for the element-to-parent link. There is no OpenDB here, so it
     * relies on the connection held by the saving caller.
     */
    private void saveElement_Rel_Parent(long elementId, Integer parentId){
        try{
            this.sqdb.execSQL("delete from Element_Rel_Parent where " +
                    " elementid=" + elementId + " AND parentid=" + parentId);
            SQLiteStatement localSQLiteStatement = sqdb.compileStatement("REPLACE INTO Element_Rel_Parent (elementid, parentid) VALUES (?,?)");
            localSQLiteStatement.bindLong(1, elementId);
            localSQLiteStatement.bindLong(2, parentId);
            localSQLiteStatement.executeInsert();
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
    }

    /**
     * Returns true when Rubriken already has a row whose name matches by LIKE: ASCII case is
     * ignored, and % or _ in the name act as wildcards. A null name is bound as the text "null".
     */
    private boolean isSectionSaved(SectionModel paramSectionModel){
        String queryString = "select id from  Rubriken where sectionname like ?;";
        boolean saved = false;
        try{
            Cursor localCursor = this.sqdb.rawQuery(queryString,new String[]{String.valueOf(paramSectionModel.sectionname)});
            if(localCursor.getCount() > 0){
                saved = true;
            }
            localCursor.close();

        }
        catch (Exception exception){
            Log.d("", exception.getMessage());
        }
        return saved;
    }

    /**
     * True only when the issue row exists and at least one element is linked to it, meaning its
     * content has been saved; isIssueStructureSaved checks the issue row alone. The return inside
     * try still runs the finally, so CloseDB is reached on both paths.
     */
    public boolean isIssueSaved(Integer issueId){
        this.OpenDB();
        String queryString = "select * from Issue issue join Issue_Rel_Element relElem on relElem.issueid= issue.issueid where relElem.issueid=" + issueId + ";";
        try{
            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            boolean saved = false;
            if(localCursor.getCount() > 0){
                saved = true;
            }
            localCursor.close();
            return saved;
        }
        catch (Exception exception){
            Log.d("", exception.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return false;
    }

    /**
     * True when the Issue row exists, whether or not elements were saved for it.
     */
    public boolean isIssueStructureSaved(Integer issueId){
        this.OpenDB();
        String queryString = "select * from Issue  where issueid=" + issueId + ";";
        try{
            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            boolean saved = false;
            if(localCursor.getCount() > 0){
                saved = true;
            }
            localCursor.close();
            return saved;
        }
        catch (Exception exception){
            Log.d("", exception.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return false;
    }

    /**
     * Builds the sections for one issue in Rubriken sort order, fills each through
     * getIssuePageElements, and keeps only sections that got at least one element. Inactive
     * sections are included with active set to false. Exceptions are swallowed, so a failure
     * returns the sections built so far.
     */
    public LinkedList<SectionModel> getSections(Integer issueId){
        LinkedList<SectionModel> sections = new LinkedList<>();
        this.OpenDB();
        try{
            String query = "select sectionname, sort, active from Rubriken order by sort;";
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            if(localCursor.moveToFirst()){
                do{
                    SectionModel section = new SectionModel();
                    String sectionName = localCursor.getString(0);
                    section.active = localCursor.getInt(2) == 1;
                    int sort = localCursor.getInt(1);
                    section.sectionname = sectionName;
                    section.sort = sort;
                    // getIssuePageElements opens nested and applies its own text filter, so a
                    // section can be dropped here even when elements are stored for it.
                    section.elements = getIssuePageElements(null, issueId, sectionName);
                    if(section.elements.size() > 0){
                        sections.add(section);
                    }
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception exception){

        }
        finally {
            this.CloseDB();
        }
        return sections;
    }

    /**
     * Lists the Rubriken sections named by the pageSection of this issue's pages, one per section
     * because of GROUP BY, and loads no elements. A section name missing from Rubriken is left out
     * by the inner join.
     */
    public LinkedList<SectionModel> getSectionsWithoutPageElements(int issueId){
        LinkedList<SectionModel> localLinkedList = new LinkedList<>();
        this.OpenDB();
        String query = "SELECT r.sectionname, r.sort, r.active FROM IssuePage ip INNER JOIN Rubriken r ON r.sectionname=ip.pageSection  " +
                "WHERE ip.issueid = " + issueId + " GROUP BY ip.pageSection ORDER BY ip.pageno;";

        try{
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            if(localCursor.moveToFirst()){
                do{
                    SectionModel localSectionModel = new SectionModel();
                    String sectionName = localCursor.getString(0);
                    localSectionModel.active = localCursor.getInt(2) == 1;
                    int sort = localCursor.getInt(1);
                    localSectionModel.sectionname = sectionName;
                    localSectionModel.sort = sort;
                    localLinkedList.add(localSectionModel);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception exception){

        }
        finally {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Returns all Rubriken rows by sort. The column order here is sectionname, active, sort, so
     * index 1 is active and index 2 is sort, unlike in the other section queries.
     */
    public LinkedList<SectionModel> getAllSections(){
        LinkedList<SectionModel> localLinkedList = new LinkedList<>();
        this.OpenDB();
        try{
            String query = "select sectionname, active, sort from Rubriken order by sort;";
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            if(localCursor.moveToFirst()){
                do{
                    SectionModel localSectionModel = new SectionModel();
                    String sectionName = localCursor.getString(0);
                    int sort = localCursor.getInt(2);
                    localSectionModel.sectionname = sectionName;
                    localSectionModel.sort = sort;
                    localSectionModel.active = localCursor.getInt(1) == 1;
                    localLinkedList.add(localSectionModel);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception exception){
            Log.d("", exception.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Reads all Lesezeichen rows, loads each element with getIssuePageElementsForLesezeichen, then
     * groups the elements under the Rubriken sections in sort order and keeps only non-empty
     * sections. An element whose section matches no Rubriken name does not appear in the result.
     */
    public LinkedList<SectionModel> getLesezeichenSections(){
        LinkedList<SectionModel> sections = new LinkedList<>();
        try{
            this.OpenDB();
            LinkedList<LesezeichenModel> bookmarks = new LinkedList<>();
            String query = "select issuepageelementid,issueid from Lesezeichen;";
            Cursor localCursor1 = this.sqdb.rawQuery(query,null);
            if(localCursor1.moveToFirst()){
                do{
                    LesezeichenModel mLesezeichenModel = new LesezeichenModel();
                    mLesezeichenModel.elementid = localCursor1.getInt(0);
                    mLesezeichenModel.issueid = localCursor1.getInt(1);
                    bookmarks.add(mLesezeichenModel);
                }while (localCursor1.moveToNext());
            }
            localCursor1.close();
            LinkedList<PageElementModel> bookmarkedElements = new LinkedList<>();
            PageElementModel mPageElementModel2;
            // The loop's update clause adds the element fetched in the body, so each Lesezeichen
            // row contributes one model, which is a blank one when its element is not found.
            for(Iterator<LesezeichenModel> localIterator1 = bookmarks.iterator(); localIterator1.hasNext(); bookmarkedElements.add(mPageElementModel2)){
                mPageElementModel2 = getIssuePageElementsForLesezeichen(localIterator1.next().elementid);
            }
            query = "select sectionname, sort from Rubriken order by sort;";
            Cursor localCursor2 = this.sqdb.rawQuery(query,null);
            if(localCursor2.moveToFirst()){
                do{
                    SectionModel section = new SectionModel();
                    String sectionName = localCursor2.getString(0);
                    int sort = localCursor2.getInt(1);
                    section.sectionname = sectionName;
                    section.sort = sort;
                    section.elements = new LinkedList<>();
                    for (Iterator<PageElementModel> localIterator3 = bookmarkedElements.iterator(); localIterator3.hasNext();){
                        PageElementModel localPageElementModel2 = localIterator3.next();
                        // Section names are compared ignoring case, in line with how
                        // isSectionSaved matches them.
                        if(localPageElementModel2.section.equalsIgnoreCase(section.sectionname)){
                            section.elements.add(localPageElementModel2);
                        }
                    }
                    if(section.elements.size() > 0){
                        sections.add(section);
                    }
                }while (localCursor2.moveToNext());
            }
            localCursor2.close();
        }
        catch (Exception localException1){
            Log.d("", localException1.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return sections;
    }

    /**
     * Returns still-valid issues newest first, then by sort; with isAll false, rows whose
     * isBeilage is not 0 are left out. GROUP BY issueid yields one row per issue id. Each issue
     * gets its pages from getPagesFromIssue on the same connection.
     */
    public LinkedList<IssuesModel> GetIssuesWithPages(boolean isAll){
        this.OpenDB();
        LinkedList<IssuesModel> localLinkedList = new LinkedList<>();
        String str = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall FROM Issue " +
                "WHERE datetime('now') < datetime(valid) GROUP BY issueid ORDER BY pubdate DESC, sort;";
        if(!isAll){
            str = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall FROM Issue " +
                    "WHERE isBeilage= 0 AND datetime('now') < datetime(valid) GROUP BY issueid ORDER BY pubdate DESC, sort;";
        }
        try{
            Cursor localCursor = this.sqdb.rawQuery(str, null);
            if(localCursor.moveToFirst()){
                do{
                    IssuesModel localObject = new IssuesModel();
                    localObject.id = localCursor.getInt(0);
                    localObject.height = localCursor.getInt(1);
                    localObject.width = localCursor.getInt(2);
                    localObject.pubdate = localCursor.getString(3);
                    localObject.name = localCursor.getString(4);
                    localObject.pages = getPagesFromIssue(localObject.id);
                    localObject.beilagen = localCursor.getString(5);
                    localObject.isBeilage = localCursor.getInt(6);
                    ((IssuesModel)localObject).valid = localCursor.getString(7);
                    ((IssuesModel)localObject).paywall = localCursor.getLong(8) == 1 ? true : false;
                    localLinkedList.add(localObject);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            Log.d("", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return localLinkedList;
    }
    /**
     * Returns still-valid issues newest first, with one entry per name, keeping the first row for
     * each name. A non-null filter adds a LIKE '%filter%' condition bound as a parameter. With
     * isAll true, isBeilage issues may be returned too, but the LIMIT is the count of distinct
     * names among non-isBeilage issues only.
     */
    public LinkedList<IssuesModel> GetIssuesUniqueWithPages(boolean isAll,String filter){
        this.OpenDB();
        LinkedList<IssuesModel> issues = new LinkedList<>();
        try{
            String additionalFilter = "";
            String[] filterArgs = null;
            String sqlQueryIssueWithBeilagen = "";
            if(isAll){
                // This subquery becomes the LIMIT. Example: two distinct names among the
                // non-isBeilage issues give LIMIT 2, so if the two newest rows share a name, the
                // result holds just one issue.
                sqlQueryIssueWithBeilagen = "SELECT count(DISTINCT name)  FROM Issue WHERE isBeilage= 0 AND datetime('now') < datetime(valid) ";
            }
            if(filter != null)
            {
                additionalFilter = " AND name LIKE ? ";
                filterArgs = new String[]{"%" + filter + "%"};
            }
            String str = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall FROM Issue " +
                    "WHERE datetime('now') < datetime(valid) " + additionalFilter + " ORDER BY pubdate DESC, sort LIMIT (" + sqlQueryIssueWithBeilagen + ");";
            // With isAll false, the query above, whose LIMIT would be empty, is replaced by one
            // that keeps only isBeilage = 0 rows and has no LIMIT.
            if(!isAll){
                str = "SELECT issueid, height, width, pubdate, name, beilagen, isBeilage, valid, paywall FROM Issue " +
                        "WHERE isBeilage= 0 AND datetime('now') < datetime(valid) " + additionalFilter + " ORDER BY pubdate DESC, sort;";
            }

            Cursor localCursor = this.sqdb.rawQuery(str, filterArgs);
            if(localCursor.moveToFirst()){
                do{
                    IssuesModel localObject = new IssuesModel();
                    localObject.id = localCursor.getInt(0);
                    localObject.height = localCursor.getInt(1);
                    localObject.width = localCursor.getInt(2);
                    localObject.pubdate = localCursor.getString(3);
                    localObject.name = localCursor.getString(4);
                    localObject.pages = getPagesFromIssue(localObject.id);
                    localObject.beilagen = localCursor.getString(5);
                    localObject.isBeilage = localCursor.getInt(6);
                    localObject.valid = localCursor.getString(7);
                    localObject.paywall = localCursor.getLong(8) == 1;
                    issues.add(localObject);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            Log.d("", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
        // Removes repeated names after the query. Example: rows named A, B, A, C give A, B, C. The
        // first row is added before the loop and then matches itself, so it is not added twice.
        LinkedList<IssuesModel> ItemsFilterdUnique = new LinkedList<IssuesModel>();
        if(issues.size() > 0){
            ItemsFilterdUnique.add(issues.get(0));
        }
        for(IssuesModel issue : issues){
            boolean contained = false;
            for(IssuesModel unique : ItemsFilterdUnique){
                if(unique.name.equals(issue.name)){
                    contained = true;
                }
            }
            if(!contained){
                ItemsFilterdUnique.add(issue);
            }
        }
        return ItemsFilterdUnique;
    }

    /**
     * Returns the issue only while it is still valid, otherwise null. The id is written as a
     * quoted literal, which the INTEGER affinity of issueid turns back into a number for the
     * comparison.
     */
    public IssuesModel GetIssueByID(int paramInt) {
        this.OpenDB();
        String
                str = "select issueid, height, width, pubdate, name,beilagen, isBeilage, valid, paywall from Issue where issueid='" + paramInt + "' AND datetime('now') < datetime(valid) order by pubdate DESC, sort ;";
        IssuesModel localIssuesModel = null;
        try {
            Cursor localCursor = this.sqdb.rawQuery(str, null);
            if (localCursor.moveToFirst()) {
                localIssuesModel = new IssuesModel();
                localIssuesModel.id = localCursor.getInt(0);
                localIssuesModel.height = localCursor.getInt(1);
                localIssuesModel.width = localCursor.getInt(2);
                localIssuesModel.pubdate = localCursor.getString(3);
                localIssuesModel.name = localCursor.getString(4);
                localIssuesModel.pages = getPagesFromIssue(paramInt);
                localIssuesModel.beilagen = localCursor.getString(5);
                localIssuesModel.isBeilage = localCursor.getInt(6);
                localIssuesModel.valid = localCursor.getString(7);
                localIssuesModel.paywall = localCursor.getLong(8) == 1 ? true : false;
            }
            localCursor.close();
        }
        catch (Exception localException) {
            Log.d("", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return localIssuesModel;
    }

    /**
     * Same lookup as GetIssueByID, plus the sections with their elements through getSections,
     * which runs nested under this method's open connection.
     */
    public IssuesModel GetIssueByIDWithPagesAndSections(int paramInt) {
        this.OpenDB();
        String str = "select issueid, height, width, pubdate, name,beilagen, isBeilage, valid, paywall from Issue where issueid=" + paramInt + " AND datetime('now') < datetime(valid) order by pubdate DESC, sort;";
        IssuesModel localObject = null;
        try {
            Cursor localCursor = this.sqdb.rawQuery(str, null);
            if (localCursor.moveToFirst()) {
                localObject = new IssuesModel();
                localObject.id = localCursor.getInt(0);
                localObject.height = localCursor.getInt(1);
                localObject.width = localCursor.getInt(2);
                localObject.pubdate = localCursor.getString(3);
                localObject.name = localCursor.getString(4);
                localObject.pages = getPagesFromIssue(paramInt);
                localObject.beilagen = localCursor.getString(5);
                localObject.isBeilage = localCursor.getInt(6);
                localObject.valid = localCursor.getString(7);
                localObject.paywall = localCursor.getLong(8) == 1 ? true : false;
            }
            localCursor.close();
            if (localObject != null) {
                localObject.sections = getSections(paramInt);
            }
        }
        catch (Exception localException) {
            Log.d("", localException.getMessage());
        }
        finally {
            this.CloseDB();
        }
        return localObject;
    }

    /**
     * Inserts or updates the user row found by custid with LIKE, then saves the user's products.
     * The insert path binds raw fields, so a null field throws and nothing is saved. The update
     * path binds String.valueOf values, so a null field is stored as the text "null". Any
     * exception, including the RuntimeException from saveUserProducts, ends in the empty catch.
     */
    void saveUser(UserModel paramUserModel) {
        try
        {
            this.OpenDB();
            String str1 = "SELECT id FROM user where custid like ?;";
            Cursor localCursor = this.sqdb.rawQuery(str1,new String[]{String.valueOf(paramUserModel.custid)});
            SQLiteStatement localSQLiteStatement;
            if (localCursor.getCount() < 1) {
                localSQLiteStatement = this.sqdb.compileStatement("INSERT INTO user (salutation, givenname, surname, custid, subscriptionnumber, login, email, passwort, accesslevel, session) values (?,?,?,?,?,?,?,?,?, ?)");
                localSQLiteStatement.bindString(1, paramUserModel.salutation);
                localSQLiteStatement.bindString(2, paramUserModel.givenname);
                localSQLiteStatement.bindString(3, paramUserModel.surname);
                localSQLiteStatement.bindString(4, paramUserModel.custid);
                localSQLiteStatement.bindString(5, paramUserModel.subscriptionnumber);
                localSQLiteStatement.bindString(6, paramUserModel.login);
                localSQLiteStatement.bindString(7, paramUserModel.email);
                localSQLiteStatement.bindString(8, paramUserModel.passwort);
                localSQLiteStatement.bindLong(9, paramUserModel.accesslevel);
                localSQLiteStatement.bindString(10, paramUserModel.session);
                localSQLiteStatement.executeInsert();
            }
            else{
                String str2 = "UPDATE user SET salutation=?, " +
                        "givenname=?, " +
                        "surname=?, " +
                        "custid=?, " +
                        "subscriptionnumber=?, " +
                        "login=?, " +
                        "email=?, " +
                        "passwort=?, " +
                        "accesslevel=?," +
                        " session=? " +
                        "WHERE custid like ?";
                localSQLiteStatement = this.sqdb.compileStatement(str2);
                localSQLiteStatement.bindString(1, String.valueOf(paramUserModel.salutation));
                localSQLiteStatement.bindString(2, String.valueOf(paramUserModel.givenname));
                localSQLiteStatement.bindString(3, String.valueOf(paramUserModel.surname));
                localSQLiteStatement.bindString(4, String.valueOf(paramUserModel.custid));
                localSQLiteStatement.bindString(5, String.valueOf(paramUserModel.subscriptionnumber));
                localSQLiteStatement.bindString(6, String.valueOf(paramUserModel.login));
                localSQLiteStatement.bindString(7, String.valueOf(paramUserModel.email));
                localSQLiteStatement.bindString(8, String.valueOf(paramUserModel.passwort));
                // accesslevel is bound as text here; the INTEGER affinity of the column stores it
                // as a number again.
                localSQLiteStatement.bindString(9, String.valueOf(paramUserModel.accesslevel));
                localSQLiteStatement.bindString(10, String.valueOf(paramUserModel.session));
                localSQLiteStatement.bindString(11, String.valueOf(paramUserModel.custid));
                localSQLiteStatement.executeUpdateDelete();
            }
            localCursor.close();
            this.saveUserProducts(paramUserModel.userProducts);
        }
        catch (Exception localException)
        {

        }
        finally
        {
            this.CloseDB();
        }
    }

    /**
     * Empties user and userproducts in that order. If the first delete throws, the second does not
     * run and nothing is reported.
     */
    public void deleteUsers()
    {
        try
        {
            this.OpenDB();
            // a compiled statement only runs its first SQL statement
            this.sqdb.compileStatement("delete from user;").executeUpdateDelete();
            this.sqdb.compileStatement("DELETE from userproducts;").executeUpdateDelete();
        }
        catch (Exception localException)
        {

        }
        finally
        {
            this.CloseDB();
        }
    }

    /**
     * Inserts or updates each product by productid and fk_custid, both matched with LIKE, opening
     * and closing the connection per product. A failure throws RuntimeException naming the
     * context, which stops the remaining products; products saved before stay written because no
     * transaction is open here. A null list throws NullPointerException at iterator().
     */
    private void saveUserProducts(LinkedList<UserProductsModel> userProducts)
    {
        Iterator<UserProductsModel> localIterator = userProducts.iterator();
        UserProductsModel mUserProducts;
        SQLiteStatement localSQLiteStatement;
        String selectQuery;
        Cursor localCursor;
        while (localIterator.hasNext())
        {
            mUserProducts = localIterator.next();
            try {
                this.OpenDB();
                selectQuery = "SELECT id FROM userproducts where productid like ? AND fk_custid like ?;";
                localCursor = this.sqdb.rawQuery(selectQuery,new String[]{String.valueOf(mUserProducts.productid), String.valueOf(mUserProducts.fk_custid)});
                if (localCursor.getCount() < 1) {
                    localSQLiteStatement = this.sqdb.compileStatement("INSERT INTO userproducts (productname,fk_custid,productid,purchaseDate,expireDate) values (?,?,?,?,?)");
                    localSQLiteStatement.bindString(1, mUserProducts.productname);
                    localSQLiteStatement.bindString(2, mUserProducts.fk_custid);
                    localSQLiteStatement.bindString(3, mUserProducts.productid);
                    localSQLiteStatement.bindString(4, mUserProducts.purchaseDate);
                    localSQLiteStatement.bindString(5, mUserProducts.expireDate);
                    localSQLiteStatement.executeInsert();
                } else {
                    String localSqlCommand = "UPDATE userproducts SET productname=?," +
                            "fk_custid=?, " +
                            "productid=?, " +
                            "purchaseDate=?, " +
                            "expireDate=? " +
                            "WHERE fk_custid like ? AND productid like ?;";
                    localSQLiteStatement = this.sqdb.compileStatement(localSqlCommand);
                    localSQLiteStatement.bindString(1, String.valueOf(mUserProducts.productname));
                    localSQLiteStatement.bindString(2, String.valueOf(mUserProducts.fk_custid));
                    localSQLiteStatement.bindString(3, String.valueOf(mUserProducts.productid));
                    localSQLiteStatement.bindString(4, String.valueOf(mUserProducts.purchaseDate));
                    localSQLiteStatement.bindString(5, String.valueOf(mUserProducts.expireDate));
                    localSQLiteStatement.bindString(6, String.valueOf(mUserProducts.fk_custid));
                    localSQLiteStatement.bindString(7, String.valueOf(mUserProducts.productid));
                    localSQLiteStatement.executeUpdateDelete();
                }
                localCursor.close();
            }
            catch (Exception localException)
            {
                throw new RuntimeException(context.toString()  + " Couldnt Save User Products");
            }
            finally
            {
                this.CloseDB();
            }
        }
    }

    /**
     * Always returns a UserModel; isValid is true only when a user row was read, so callers test
     * isValid rather than null. Only the first row is used. Because isValid is set after
     * getUserProductsForCust, a failure while loading products leaves isValid false, with the
     * other fields already filled.
     */
    public UserModel getUser()
    {
        UserModel mUser = new UserModel();
        try
        {
            this.OpenDB();
            String str = "SELECT salutation, givenname, surname, custid, subscriptionnumber, login, email, passwort, accesslevel,session FROM user;";
            Cursor localCursor = this.sqdb.rawQuery(str,null);
            int i = localCursor.getCount();
            if(localCursor.moveToFirst()){
                mUser.salutation = localCursor.getString(0);
                mUser.givenname = localCursor.getString(1);
                mUser.surname = localCursor.getString(2);
                mUser.custid = localCursor.getString(3);
                mUser.subscriptionnumber = localCursor.getString(4);
                mUser.login = localCursor.getString(5);
                mUser.email = localCursor.getString(6);
                mUser.passwort = localCursor.getString(7);
                mUser.accesslevel = localCursor.getInt(8);
                mUser.session = localCursor.getString(9);
                mUser.userProducts = this.getUserProductsForCust(mUser.custid);
                mUser.isValid = true;
            }
            localCursor.close();
        }
        catch (Exception localException) {}
        finally
        {
            this.CloseDB();
        }
        return mUser;
    }

    /**
     * Loads all products whose fk_custid matches custId by LIKE; a null custId is bound as "null".
     * On failure it throws RuntimeException naming the context instead of returning a partial
     * list.
     */
    private LinkedList<UserProductsModel> getUserProductsForCust(String custId){
        LinkedList<UserProductsModel> localLinkedList = new LinkedList<>();
        try{
            this.OpenDB();
            String query = "SELECT productname, fk_custid, productid, purchaseDate,expireDate FROM userproducts where fk_custid like ?;";
            Cursor localCursor = this.sqdb.rawQuery(query,new String[]{String.valueOf(custId)});
            if(localCursor.moveToFirst()){
                do{
                    UserProductsModel userProduct = new UserProductsModel();
                    userProduct.productname = localCursor.getString(0);
                    userProduct.fk_custid = localCursor.getString(1);
                    userProduct.productid = localCursor.getString(2);
                    userProduct.purchaseDate = localCursor.getString(3);
                    userProduct.expireDate = localCursor.getString(4);
                    localLinkedList.add(userProduct);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            throw new RuntimeException(context.toString() + " Couldnt Load User Products");
        }finally
        {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Loads one element by id with its article text, issue id, page number, formatted publication
     * date and child elements. It returns a new, empty PageElementModel rather than null when the
     * element is not found, and also when a query or parse error is swallowed. With a null
     * elementId the query string stays empty. When the element is linked to several issues, only
     * the first joined row is used.
     */
    public PageElementModel getIssuePageElementsForLesezeichen(Integer elementId){
        LinkedList<PageElementModel> localLinkedList = new LinkedList<PageElementModel>();
        long startTime = System.currentTimeMillis();
        this.OpenDB();
        String queryString = "";
        if(elementId != null){
            queryString =
                    "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                            "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                            "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                            "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                            "article.articletitle, issue.pubdate, pe.pagenr,issue.issueid,pe.opttext, pe.href \n" +
                            " FROM IssuePageElement pe \n" +
                            "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                            "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                            "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                            "WHERE \n" +
                            "pe.elementID = "+elementId+"\n" +
                            " ORDER BY pe.pagenr ASC, pe.weight DESC;";
        }
        // Turn the stored "yyyy-MM-dd HH:mm:ss" pubdate into German weekday, day, month name and
        // year. A pubdate in another format makes parse throw, and the catch leaves pagenr,
        // opttext and href unset.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);

        PageElementModel mPageElement = new PageElementModel();
        try{
            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            if(localCursor.moveToFirst()){
                    mPageElement.pe_id = localCursor.getInt(0);
                    mPageElement.elementimage = localCursor.getString(1);
                    mPageElement.mmHeight = localCursor.getDouble(2);
                    mPageElement.mmWidth = localCursor.getDouble(3);
                    mPageElement.mmXBeg = localCursor.getDouble(4);
                    mPageElement.mmYBeg = localCursor.getDouble(5);
                    mPageElement.elementimagesizeHeight = localCursor.getDouble(6);
                    mPageElement.elementimagesizeWidth = localCursor.getDouble(7);
                    mPageElement.section = localCursor.getString(8);
                    mPageElement.weight = localCursor.getDouble(9);
                    mPageElement.articleID = localCursor.getInt(10);
                    // parentElement is read and discarded; child links come from
                    // Element_Rel_Parent through the two child lookups.
                    localCursor.getInt(11);
                    mPageElement.editionpart = localCursor.getString(12);
                    mPageElement.editor = localCursor.getString(13);
                    mPageElement.artitlelargeteaser = localCursor.getString(14);
                    mPageElement.rawtext = localCursor.getString(15);
                    mPageElement.articlesubtitle = localCursor.getString(16);
                    mPageElement.artitleteaser = localCursor.getString(17);
                    mPageElement.articletext = localCursor.getString(18);
                    mPageElement.articletitle = localCursor.getString(19);
                    // Child lookups open and close nested under this method's connection, each
                    // running its own join through Element_Rel_Parent.
                    mPageElement.childElementsMedia = getChildMediaItems(mPageElement.pe_id);
                    mPageElement.childElementsArtikel = getChildArticleItems(mPageElement.pe_id);
                    mPageElement.isAD = false;
                    mPageElement.issueid = localCursor.getInt(22);
                    mPageElement.adTYPE = "";
                    mPageElement.pubdate = outputFormat.format(inputFormat.parse(localCursor.getString(20)));
                    mPageElement.pagenr = localCursor.getInt(21);
                    mPageElement.opttext = localCursor.getString(23);
                    mPageElement.href =  localCursor.getString(24);
                    localLinkedList.add(mPageElement);
            }
            localCursor.close();
        }
        catch (Exception exception){

        }
        finally {
            this.CloseDB();
        }
        // The list holds at most one element and serves only the log message; calls over 200 ms
        // are logged as too long.
        long timeNeeded = System.currentTimeMillis() - startTime;
        if(timeNeeded > 200){
            Log.d("TIME", "TO LONG COUNT: " + localLinkedList.size() + " getIssuePageElements: " +  timeNeeded);
        }
        else{
            Log.d("TIME", " OK COUNT: " + localLinkedList.size() + " getIssuePageElements: " +  timeNeeded);
        }
        return mPageElement;
    }

    /**
     * Lists the issue's pages by page number. A page is returned only when it has an
     * Issue_Rel_Page link to this issue, an IssuePage row with the same issue id, and an Issue
     * row; GROUP BY pageid keeps one row per page. There is no OpenDB here: each caller runs it
     * while holding the connection.
     */
    private LinkedList<IssuePagesModel> getPagesFromIssue(int issueId){
        LinkedList<IssuePagesModel> localLinkedList = new LinkedList<>();
        String query = "select ip.pageid , ip.pdfFile ,ip.jpegFile ,ip.hash ,ip.pageno ,ip.width , ip.height, ip.pageSection, ip.pageType, ip.pageInfo, ip.editionpart from IssuePage ip join Issue_Rel_Page irp on ip.pageid = irp.pageid join Issue i on irp.issueid = i.issueid where irp.issueid="+issueId+" and ip.issueid="+issueId+" group by irp.pageid order by ip.pageno;";
        try{
            Cursor localCursor = this.sqdb.rawQuery(query, null);
            if (localCursor.moveToFirst()){
                do{
                    IssuePagesModel page = new IssuePagesModel();
                    page.id = localCursor.getLong(0);
                    page.pdfFile = localCursor.getString(1);
                    page.jpegFile = localCursor.getString(2);
                    page.hash = localCursor.getString(3);
                    page.pageno = localCursor.getInt(4);
                    // width and height are read with getInt, which cuts off any fraction.
                    page.width = localCursor.getInt(5);
                    page.height = localCursor.getInt(6);
                    page.pageSection = localCursor.getString(7);
                    page.pageType = localCursor.getInt(8);
                    page.pageInfo = localCursor.getString(9);
                    page.editionPart = localCursor.getString(10);
                    localLinkedList.add(page);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception exception){
            Log.d("", exception.getMessage());
        }
        return localLinkedList;
    }

    /**
     * True when at least one element is linked to the issue; unlike isIssueSaved, it does not
     * require the Issue row.
     */
    public Boolean isElementsLoad(Integer issueId){
        try{
            this.OpenDB();
            String query = "select elementID from Issue_Rel_Element where issueID=" + issueId;
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            int count = localCursor.getCount();
            localCursor.close();
            if(count > 0){
                return true;
            }
        }
        catch (Exception localException){

        }
        finally{
            this.CloseDB();
        }
        return false;
    }

    /**
     * Lists ids of issues whose valid date lies before today, oldest first. The comparison uses
     * date(), so only the day counts, and date('now') is taken in UTC. Example: valid at 08:00
     * today with now at 10:00 is not listed here, although the datetime() filters in the issue
     * queries already leave it out; it is listed from the next day on.
     */
    public List<Integer> getListOldIssues (){
        List<Integer> localList = new LinkedList<>();
        try{
            this.OpenDB();
            String str = "select issueID from Issue WHERE date(valid) < date('now') order by valid asc;";
            Cursor localCursor = this.sqdb.rawQuery(str,null);
            if(localCursor.moveToFirst()){
                do{
                    localList.add(localCursor.getInt(0));
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally{
            this.CloseDB();
        }
        return localList;
    }

    /**
     * Removes the issue's Lesezeichen rows first. Then it collects the element ids from
     * Issue_Rel_Element and their article ids before those link rows are deleted, since the ids
     * can only be found through them. With deleteIssue false, the Issue, IssuePage and
     * Issue_Rel_Page rows stay, so isIssueStructureSaved still reports true while isIssueSaved and
     * isElementsLoad report false.
     */
    public void deleteByIssueID(Integer issueId, boolean deleteIssue){
        try{
            // deleteLesezeichenByIssueID opens and closes on its own before this method's OpenDB,
            // so it runs outside the connection opened below.
            this.deleteLesezeichenByIssueID(issueId);
            LinkedList<Integer> elementIds = new LinkedList<>();
            LinkedList<Integer> articleIds = new LinkedList<>();
            this.OpenDB();
            String query = "select elementID from Issue_Rel_Element where issueID=" + issueId;
            Cursor localCursor1 = this.sqdb.rawQuery(query,null);
            if(localCursor1.moveToFirst()){
                do{
                    elementIds.add(localCursor1.getInt(0));
                }while (localCursor1.moveToNext());
            }
            localCursor1.close();
            Iterator<Integer> localIterator1 = elementIds.iterator();
            while (localIterator1.hasNext()){
                query = "select fk_articleid from IssuePageElement where elementID=" + localIterator1.next();
                Cursor localCursor2 = this.sqdb.rawQuery(query,null);
                if(localCursor2.moveToFirst()){
                    do{
                        articleIds.add(localCursor2.getInt(0));
                    }while(localCursor2.moveToNext());
                }
                localCursor2.close();
            }

            if(deleteIssue){
                // Only with deleteIssue true are the issue row, its page rows and its page links
                // removed.
                this.sqdb.execSQL("delete from Issue where issueid=" + issueId + ";");
                this.sqdb.execSQL("delete from IssuePage where issueid=" + issueId + ";");
                this.sqdb.execSQL("delete from Issue_Rel_Page where issueid=" + issueId + ";");
            }
            this.sqdb.execSQL("delete from Issue_Rel_Element where issueID=" + issueId + ";");
            Iterator<Integer> localIterator2 = elementIds.iterator();
            while(localIterator2.hasNext()){
                Integer elementId = localIterator2.next();
                // Elements and articles are deleted by their ids alone, and Element_Rel_Parent
                // rows are removed only where the deleted element is the child.
                this.sqdb.execSQL("delete from IssuePageElement where elementID="+elementId+";");
                this.sqdb.execSQL("delete from Element_Rel_Parent where elementid="+elementId+";");
            }
            Iterator<Integer> localIterator3 = articleIds.iterator();
            while(localIterator3.hasNext()){
                Integer articleId = localIterator3.next();
                this.sqdb.execSQL("delete from IssueArticle where articleID="+articleId+";");
            }
        }
        catch (Exception localException){
            Log.d("dd", localException.getMessage());
        }
        finally{
            this.CloseDB();
        }
    }

    /**
     * Sets active to 1 or 0 for the sections whose name matches by LIKE. A null active throws on
     * unboxing inside the try, and the empty catch leaves the table unchanged.
     */
    public void setRubrikActive(String sectionName, Boolean active){
        this.OpenDB();
        try{
            String query = "update Rubriken SET active=";
            if(active){
                query = query + 1;
            }
            else {
                query = query + 0;
            }
            query = query + " where sectionname like ?;";
            this.sqdb.execSQL(query, new Object[]{String.valueOf(sectionName)});
        }
        catch (Exception localException){

        }
        finally{
            this.CloseDB();
        }
    }

    /**
     * True when a Lesezeichen row exists for the element. CloseDB sits outside finally, but every
     * exception in the query is caught before it, so it is still reached.
     */
    public boolean checkElementIDSavedTOLesezeichen(Integer elementId){
        this.OpenDB();
        String queryString = "select issuepageelementid from Lesezeichen where issuepageelementid=" + elementId + ";";
        boolean ret = false;
        try{
            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            if(localCursor.getCount() > 0){
                ret = true;
            }
            localCursor.close();
        }
        catch (Exception localException){
        }

        this.CloseDB();
        return ret;
    }

    /**
     * Returns the children of parentId whose fk_articleid is below 1, found through
     * Element_Rel_Parent. The inner join with IssueArticle drops any child that has no article row
     * for its articleID. Column 12, parentElement, is selected but not read, so the index jumps
     * from 11 to 13.
     */
    private LinkedList<PageElementModel> getChildMediaItems(int parentId) {
        LinkedList<PageElementModel> localLinkedList = new LinkedList<>();
        this.OpenDB();
        String query = "select ipe.elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , " +
                "elementheight , elementwidth, ipe.sectionname , weight , fk_articleid , fk_issueid , parentElement," +
                "ia.articleEdition, ia.articleEditor, ia.articleLargeTeaser, ia.articleRawText ," +
                "ia.articlesubtitle,ia.artitleteaser,ia.articletext, ia.articletitle,pagenr,opttext, href " +
                " from IssuePageElement ipe  join IssueArticle ia on ipe.fk_articleid=ia.articleID  join Element_Rel_Parent erp on erp.elementid=ipe.elementID where erp.parentid=" + parentId + " and fk_articleid < 1" ;
        try{
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            if(localCursor.moveToFirst()){
                do{
                    PageElementModel localPageElementModel = new PageElementModel();
                    localPageElementModel.pe_id = localCursor.getInt(0);
                    localPageElementModel.elementimage = localCursor.getString(1);
                    localPageElementModel.mmHeight = localCursor.getDouble(2);
                    localPageElementModel.mmWidth = localCursor.getDouble(3);
                    localPageElementModel.mmXBeg = localCursor.getDouble(4);
                    localPageElementModel.mmYBeg = localCursor.getDouble(5);
                    localPageElementModel.elementimagesizeHeight = localCursor.getDouble(6);
                    localPageElementModel.elementimagesizeWidth = localCursor.getDouble(7);
                    localPageElementModel.section = localCursor.getString(8);
                    localPageElementModel.weight = localCursor.getDouble(9);
                    localPageElementModel.articleID = localCursor.getInt(10);
                    localPageElementModel.issueid = localCursor.getInt(11);
                    localPageElementModel.editionpart = localCursor.getString(13);
                    localPageElementModel.editor = localCursor.getString(14);
                    localPageElementModel.artitlelargeteaser = localCursor.getString(15);
                    localPageElementModel.rawtext = localCursor.getString(16);
                    localPageElementModel.articlesubtitle = localCursor.getString(17);
                    localPageElementModel.artitleteaser = localCursor.getString(18);
                    localPageElementModel.articletext = localCursor.getString(19);
                    localPageElementModel.articletitle = localCursor.getString(20);
                    localPageElementModel.pagenr = localCursor.getInt(21);
                    localPageElementModel.opttext = localCursor.getString(22);
                    localPageElementModel.href =  localCursor.getString(23);
                    localLinkedList.add(localPageElementModel);
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){

        }
        finally{
            this.CloseDB();
        }

        return localLinkedList;
    }


    /**
     * Counterpart of getChildMediaItems for children with fk_articleid above 0. For integer ids
     * the two conditions do not overlap, so each child that has an article row lands in exactly
     * one of the two lists.
     */
    private LinkedList<PageElementModel> getChildArticleItems(int parentId){
        LinkedList<PageElementModel> localLinkedList = new LinkedList<>();
        this.OpenDB();
        String query =
                "select ipe.elementID , elementImage , mmHeight , mmWidth , mmXBeg , mmYBeg , " +
                        "elementheight , elementwidth, ipe.sectionname , weight , fk_articleid , fk_issueid , parentElement," +
                        "ia.articleEdition, ia.articleEditor, ia.articleLargeTeaser, ia.articleRawText ," +
                        "ia.articlesubtitle,ia.artitleteaser,ia.articletext, ia.articletitle,pagenr,opttext, href " +
                        "from IssuePageElement ipe join  " +
                        "IssueArticle ia on ipe.fk_articleid=ia.articleID  join Element_Rel_Parent erp on erp.elementid=ipe.elementID where erp.parentid=" + parentId + " and fk_articleid > 0";
        try
        {
            Cursor localCursor = this.sqdb.rawQuery(query, null);
            if (localCursor.moveToFirst())
            {
                do
                {
                    PageElementModel localPageElementModel = new PageElementModel();
                    localPageElementModel.pe_id = localCursor.getInt(0);
                    localPageElementModel.elementimage = localCursor.getString(1);
                    localPageElementModel.mmHeight = localCursor.getDouble(2);
                    localPageElementModel.mmWidth = localCursor.getDouble(3);
                    localPageElementModel.mmXBeg = localCursor.getDouble(4);
                    localPageElementModel.mmYBeg = localCursor.getDouble(5);
                    localPageElementModel.elementimagesizeHeight = localCursor.getDouble(6);
                    localPageElementModel.elementimagesizeWidth = localCursor.getDouble(7);
                    localPageElementModel.section = localCursor.getString(8);
                    localPageElementModel.weight = localCursor.getDouble(9);
                    localPageElementModel.articleID = localCursor.getInt(10);
                    localPageElementModel.issueid = localCursor.getInt(11);
                    localPageElementModel.editionpart = localCursor.getString(13);
                    localPageElementModel.editor = localCursor.getString(14);
                    localPageElementModel.artitlelargeteaser = localCursor.getString(15);
                    localPageElementModel.rawtext = localCursor.getString(16);
                    localPageElementModel.articlesubtitle = localCursor.getString(17);
                    localPageElementModel.artitleteaser = localCursor.getString(18);
                    localPageElementModel.articletext = localCursor.getString(19);
                    localPageElementModel.articletitle = localCursor.getString(20);
                    localPageElementModel.pagenr = localCursor.getInt(21);
                    localPageElementModel.opttext = localCursor.getString(22);
                    localPageElementModel.href =  localCursor.getString(23);
                    localLinkedList.add(localPageElementModel);
                }
                while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
        }
        finally
        {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Counts the joined element rows of the issue without the text filters that
     * getIssuePageElements and getIssuePageElementsForPage apply. Example: 10 joined rows of which
     * 3 fail the filter give 10 here and 7 there. Child elements have no Issue_Rel_Element row and
     * are not counted.
     */
    public int getIssuePageElementsSizeForIssue(Integer issueId){
        this.OpenDB();
        int count = 0;
        try{
            String query = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle,issue.pubdate,pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "issue.issueID = "+issueId+" ORDER BY pe.pagenr ASC, pe.weight DESC";
            Cursor localCursor = this.sqdb.rawQuery(query,null);
            count = localCursor.getCount();
            localCursor.close();
        }
        catch (Exception localException){
        }
        finally {
            this.CloseDB();
        }
        return count;
    }

    /**
     * Returns the issue's elements on one page, ordered by weight. pageNr is written as a quoted
     * literal, which the INTEGER affinity of pagenr turns into a number for the comparison.
     * issueid on each model comes from the argument, not from the row.
     */
    public LinkedList<PageElementModel> getIssuePageElementsForPage(Integer issueId, Integer pageNr){
        LinkedList<PageElementModel> localLinkedList = new LinkedList<PageElementModel>();
        this.OpenDB();
        try{

            String queryString = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle,issue.pubdate,pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "issue.issueID = "+issueId+"\n" +
                    "AND pe.pagenr = '"+pageNr+"' ORDER BY pe.pagenr ASC, pe.weight DESC";

            Cursor localCursor = this.sqdb.rawQuery(queryString,null);
            if(localCursor.moveToFirst()){
                do{
                    PageElementModel mPageElementModel = new PageElementModel();
                    mPageElementModel.pe_id = localCursor.getInt(0);
                    mPageElementModel.elementimage = localCursor.getString(1);
                    mPageElementModel.mmHeight = localCursor.getDouble(2);
                    mPageElementModel.mmWidth = localCursor.getDouble(3);
                    mPageElementModel.mmXBeg = localCursor.getDouble(4);
                    mPageElementModel.mmYBeg = localCursor.getDouble(5);
                    mPageElementModel.elementimagesizeHeight = localCursor.getDouble(6);
                    mPageElementModel.elementimagesizeWidth = localCursor.getDouble(7);
                    mPageElementModel.section = localCursor.getString(8);
                    mPageElementModel.weight = localCursor.getDouble(9);
                    mPageElementModel.articleID = localCursor.getInt(10);
                    localCursor.getInt(11);
                    mPageElementModel.editionpart = localCursor.getString(12);
                    mPageElementModel.editor = localCursor.getString(13);
                    mPageElementModel.artitlelargeteaser = localCursor.getString(14);
                    mPageElementModel.rawtext = localCursor.getString(15);
                    mPageElementModel.articlesubtitle = localCursor.getString(16);
                    mPageElementModel.artitleteaser = localCursor.getString(17);
                    mPageElementModel.articletext = localCursor.getString(18);
                    mPageElementModel.articletitle = localCursor.getString(19);
                    mPageElementModel.childElementsMedia = getChildMediaItems(mPageElementModel.pe_id);
                    mPageElementModel.childElementsArtikel = getChildArticleItems(mPageElementModel.pe_id);
                    mPageElementModel.isAD = false;
                    mPageElementModel.issueid = issueId;
                    mPageElementModel.adTYPE = "";
                    // The stored pubdate must match yyyy-MM-dd HH:mm:ss; otherwise parse throws
                    // and the empty catch ends the loop, returning the elements collected so far.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
                    SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);
                    mPageElementModel.pubdate = outputFormat.format(inputFormat.parse(localCursor.getString(20)));
                    mPageElementModel.pagenr = localCursor.getInt(21);
                    mPageElementModel.opttext = localCursor.getString(22);
                    mPageElementModel.href =  localCursor.getString(23);
                    // Artikel mit Text
                    if(!mPageElementModel.articletitle.equalsIgnoreCase("") || mPageElementModel.href.length() > 0){
                        // Kept when the title is non-empty or href has text; unlike
                        // getIssuePageElements, there is no word-count check here.
                        localLinkedList.add(mPageElementModel);
                    }
                }while (localCursor.moveToNext());
            }
            localCursor.close();
        }
        catch (Exception localException){
        }
        finally {
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Saves each issue with saveIssue, then inserts or updates its pages and page links, all
     * inside one transaction. The transaction is marked successful only when no exception escapes,
     * so endTransaction in finally commits all issues or rolls all of them back. saveIssue
     * swallows its own errors, so only failures in the page loop cause a rollback. A null list
     * commits an empty transaction.
     */
    public void saveModelWithPagesForIssue(List<IssuesModel> issues) {
        try {
            this.OpenDB();
            this.sqdb.beginTransaction();
            Iterator<IssuesModel> localIterator1;
            if (issues != null) {
                localIterator1 = issues.iterator();
                while (localIterator1.hasNext()) {
                    IssuesModel localIssueModel = localIterator1.next();
                    this.saveIssue(localIssueModel);
                    Iterator<IssuePagesModel> localIterator2 = localIssueModel.pages.iterator();
                    while (localIterator2.hasNext()) {
                        IssuePagesModel localIssuesPagesModel = localIterator2.next();
                        // A page is looked up by pageid and issue id together, so a page id used
                        // by two issues gets one IssuePage row per issue.
                        String query = "select id from IssuePage where pageid =" + String.valueOf(localIssuesPagesModel.id) + " and issueid="+ localIssueModel.id;
                        Cursor localCursor = this.sqdb.rawQuery(query, null);
                        int count = localCursor.getCount();
                        localCursor.close();
                        if (count == 0) {
                            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("REPLACE INTO IssuePage (issueid,pageid , pdfFile ,jpegFile ,hash ,pageno ,width , height,pageSection,pageType, pageInfo, editionpart) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                            localSQLiteStatement.bindString(1, String.valueOf(localIssueModel.id));
                            localSQLiteStatement.bindString(2, String.valueOf(localIssuesPagesModel.id));
                            localSQLiteStatement.bindString(3, localIssuesPagesModel.pdfFile);
                            localSQLiteStatement.bindString(4, localIssuesPagesModel.jpegFile);
                            localSQLiteStatement.bindString(5, localIssuesPagesModel.hash);
                            localSQLiteStatement.bindString(6, String.valueOf(localIssuesPagesModel.pageno));
                            localSQLiteStatement.bindString(7, String.valueOf(localIssuesPagesModel.width));
                            localSQLiteStatement.bindString(8, String.valueOf(localIssuesPagesModel.height));
                            localSQLiteStatement.bindString(9, localIssuesPagesModel.pageSection);
                            localSQLiteStatement.bindString(10, String.valueOf(localIssuesPagesModel.pageType));
                            localSQLiteStatement.bindString(11, localIssuesPagesModel.pageInfo);
                            localSQLiteStatement.bindString(12, localIssuesPagesModel.editionPart);
                            localSQLiteStatement.executeInsert();
                            localSQLiteStatement.close();
                        }
                        else {
                            // The UPDATE matches on pageid alone, so it rewrites every IssuePage
                            // row with that pageid, and it leaves hash and issueid as they were.
                            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("UPDATE IssuePage SET pdfFile=?, jpegFile=?, pageno=?, width=?, height=?,pageSection=?,pageType=?,pageInfo=?, editionpart=? WHERE pageid=?;");
                            localSQLiteStatement.bindString(1, localIssuesPagesModel.pdfFile);
                            localSQLiteStatement.bindString(2, localIssuesPagesModel.jpegFile);
                            localSQLiteStatement.bindString(3, String.valueOf(localIssuesPagesModel.pageno));
                            localSQLiteStatement.bindString(4, String.valueOf(localIssuesPagesModel.width));
                            localSQLiteStatement.bindString(5, String.valueOf(localIssuesPagesModel.height));
                            localSQLiteStatement.bindString(6, localIssuesPagesModel.pageSection);
                            localSQLiteStatement.bindString(7, String.valueOf(localIssuesPagesModel.pageType));
                            localSQLiteStatement.bindString(8, localIssuesPagesModel.pageInfo);
                            localSQLiteStatement.bindString(9, localIssuesPagesModel.editionPart);
                            localSQLiteStatement.bindString(10, String.valueOf(localIssuesPagesModel.id));
                            localSQLiteStatement.executeUpdateDelete();
                            localSQLiteStatement.close();
                        }
                        // The link row is rewritten in both branches, so after this
                        // getPagesFromIssue lists the page even if its link was missing before.
                        this.savePage_Rel_Issue(localIssueModel.id, localIssuesPagesModel.id);
                    }
                }
            }
            this.sqdb.setTransactionSuccessful();
        }
        catch (Exception localException){
            Log.d("DBCONNECT", localException.getMessage());
        }
        finally {
            // endTransaction runs whenever sqdb is set, committing if setTransactionSuccessful was
            // reached and rolling back otherwise. CloseDB follows it, so the connection is not
            // closed in the middle of the transaction.
            if(sqdb != null){
                this.sqdb.endTransaction();
            }
            this.CloseDB();
        }
    }

    /**
     * Selects elements by the non-null arguments, and a later matching block replaces the query of
     * an earlier one. issueId with sectionName filters by issue and section; issueId alone gives
     * the whole issue; elementId with sectionName filters one element; all three give the
     * element-and-section query grouped by elementID. Other combinations, such as elementId alone,
     * leave the query empty. sectionName is bound as a parameter, while the ids are spliced into
     * the SQL.
     */
    public LinkedList<PageElementModel> getIssuePageElements(Integer elementId, Integer issueId, String sectionName){
        LinkedList<PageElementModel> localLinkedList = new LinkedList<PageElementModel>();
        this.OpenDB();
        String queryString = "";

        if((issueId != null) && (sectionName != null)){
            queryString = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle,issue.pubdate,pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "issue.issueID = "+issueId+"\n" +
                    "AND pe.sectionname = ? ORDER BY pe.pagenr ASC, pe.weight DESC";
        }
        if((issueId != null) && (sectionName == null)){
            queryString = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle,issue.pubdate,pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "issue.issueID = "+issueId+"\n" +
                    "ORDER BY pe.pagenr ASC, pe.weight DESC";
        }
        if((elementId != null) && (sectionName != null)){
            queryString = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle, issue.pubdate, pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "pe.elementID = "+elementId+"\n" +
                    "AND pe.sectionname = ? ORDER BY pe.pagenr ASC, pe.weight DESC";
        }
        if((elementId != null) && (issueId != null) && (sectionName != null)){
            queryString = "SELECT pe.elementID , pe.elementImage , pe.mmHeight , pe.mmWidth , pe.mmXBeg , pe.mmYBeg , " +
                    "pe.elementheight ,pe.elementwidth, pe.sectionname , pe.weight , pe.fk_articleid , pe.parentElement, \n" +
                    "article.articleEdition, article.articleEditor, article.articleLargeTeaser, " +
                    "article.articleRawText ,article.articlesubtitle,article.artitleteaser,article.articletext, " +
                    "article.articletitle, issue.pubdate, pe.pagenr,pe.opttext, pe.href \n" +
                    " FROM IssuePageElement pe \n" +
                    "JOIN Issue_Rel_Element peREL on peREL.elementID = pe.elementID \n" +
                    "JOIN Issue issue ON issue.issueid = peREL.issueID \n" +
                    "JOIN IssueArticle article ON article.articleID = pe.fk_articleid \n" +
                    "WHERE \n" +
                    "pe.elementID = "+elementId+"\n" +
                    "AND pe.sectionname = ? GROUP BY pe.elementID" +
                    " ORDER BY pe.pagenr ASC, pe.weight DESC";
        }
        // Formatters reused for every row: the stored "yyyy-MM-dd HH:mm:ss" pubdate becomes German
        // weekday, day, month name and year. A pubdate that does not parse ends the loop through
        // the empty catch.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN);
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMAN);

        Cursor localCursor = null;
        try{
            // The section name is the only bound argument; when sectionName is null, the chosen
            // query has no placeholder and null is passed instead.
            localCursor = this.sqdb.rawQuery(queryString, sectionName != null ? new String[]{sectionName} : null);
            if(localCursor.moveToFirst()){

                do{
                    PageElementModel mPageElementModel = new PageElementModel();
                    mPageElementModel.pe_id = localCursor.getInt(0);
                    mPageElementModel.elementimage = localCursor.getString(1);
                    mPageElementModel.mmHeight = localCursor.getDouble(2);
                    mPageElementModel.mmWidth = localCursor.getDouble(3);
                    mPageElementModel.mmXBeg = localCursor.getDouble(4);
                    mPageElementModel.mmYBeg = localCursor.getDouble(5);
                    mPageElementModel.elementimagesizeHeight = localCursor.getDouble(6);
                    mPageElementModel.elementimagesizeWidth = localCursor.getDouble(7);
                    mPageElementModel.section = localCursor.getString(8);
                    mPageElementModel.weight = localCursor.getDouble(9);
                    mPageElementModel.articleID = localCursor.getInt(10);
                    // parentElement is read and discarded; children are attached from
                    // Element_Rel_Parent just below.
                    localCursor.getInt(11);
                    mPageElementModel.editionpart = localCursor.getString(12);
                    mPageElementModel.editor = localCursor.getString(13);
                    mPageElementModel.artitlelargeteaser = localCursor.getString(14);
                    mPageElementModel.rawtext = localCursor.getString(15);
                    mPageElementModel.articlesubtitle = localCursor.getString(16);
                    mPageElementModel.artitleteaser = localCursor.getString(17);
                    mPageElementModel.articletext = localCursor.getString(18);
                    mPageElementModel.articletitle = localCursor.getString(19);
                    mPageElementModel.childElementsMedia = getChildMediaItems(mPageElementModel.pe_id);
                    mPageElementModel.childElementsArtikel = getChildArticleItems(mPageElementModel.pe_id);
                    mPageElementModel.isAD = false;
                    mPageElementModel.issueid = issueId;
                    mPageElementModel.adTYPE = "";
                    mPageElementModel.pubdate = outputFormat.format(inputFormat.parse(localCursor.getString(20)));
                    mPageElementModel.pagenr = localCursor.getInt(21);
                    mPageElementModel.opttext = localCursor.getString(22);
                    mPageElementModel.href =  localCursor.getString(23);
                    // Keeps elements that have a non-empty title and a result above 40 from
                    // M31Utils.countWords on the raw text, or any element with a non-empty href.
                    // Example: a titled article scoring 25 without href is dropped, while an
                    // untitled element with an href is kept.
                    if((M31Utils.countWords(mPageElementModel.rawtext) > 40 && !mPageElementModel.articletitle.equalsIgnoreCase(""))|| mPageElementModel.href.length() > 0){
                        localLinkedList.add(mPageElementModel);
                    }
                }while (localCursor.moveToNext());
            }
        }
        catch (Exception localException){

        }
        finally {
            // The cursor is closed in finally, so it is released even when a row fails to parse.
            if (localCursor != null) {
                localCursor.close();
            }
            this.CloseDB();
        }
        return localLinkedList;
    }

    /**
     * Empties the settings table, after which isUserLogedin returns false. Errors are ignored.
     */
    public void deleteUserSettings(){
        try{
            this.OpenDB();
            this.sqdb.execSQL("DELETE FROM settings");
        }
        catch (Exception localException){}
        finally{
            this.CloseDB();
        }
    }

    /**
     * Copies the first settings row into a map and stores the passwd column under the key
     * "password". With no row, or when the query fails, the map is empty.
     */
    public Map<String,String> getLegacyLoginData(){
        this.OpenDB();
        Map<String,String> returnMap = new HashMap<>();
        try{
            String isql = "SELECT " +
                    "login,passwd,salutation,givenname,surname,custid,email,accesslevel, product " +
                    "FROM settings";
            Cursor localCursor = this.sqdb.rawQuery(isql, null);
            if(localCursor.moveToFirst()){
                returnMap.put("login",localCursor.getString(0));
                returnMap.put("password",localCursor.getString(1));
                returnMap.put("salutation",localCursor.getString(2));
                returnMap.put("givenname",localCursor.getString(3));
                returnMap.put("surname",localCursor.getString(4));
                returnMap.put("custid",localCursor.getString(5));
                returnMap.put("email",localCursor.getString(6));
                returnMap.put("accesslevel",localCursor.getString(7));
                returnMap.put("product",localCursor.getString(8));
            }
            localCursor.close();
        }
        catch (Exception exception){
            Log.d("DB", "keine Logindaten in DB");
        }
        finally {
            this.CloseDB();
        }
        return returnMap;
    }

    /**
     * True when the settings table has any row; the user table written by saveUser is not
     * consulted.
     */
    public boolean isUserLogedin(){
        this.OpenDB();
        boolean ret = false;
        try{
            String isql = "SELECT " +
                    "login,passwd,salutation,givenname,surname,custid,email,accesslevel " +
                    "FROM settings";
            Cursor localCursor = this.sqdb.rawQuery(isql, null);
            if(localCursor.getCount() > 0){
                ret = true;
            }
            localCursor.close();
        }
        catch (Exception exception){
            Log.d("DB", "keine Logindaten in DB");
        }
        finally {
            this.CloseDB();
        }
        return ret;
    }

    /**
     * Sets sort for the sections whose name matches by LIKE. The sort value is spliced into the
     * SQL, so a null Integer becomes the literal null and sets the column to NULL.
     */
    public void updateChannelSort(String sectionName, Integer sort){
        this.OpenDB();
        try{
            String query = "update Rubriken SET sort=" + sort + " where sectionname like ?;";
            this.sqdb.execSQL(query, new Object[]{String.valueOf(sectionName)});
        }
        catch (Exception localException){

        }
        finally{
            this.CloseDB();
        }
    }

    /**
     * True when BoughtProducts holds at least one row with the issue's id, so repeated rows do not
     * change the answer.
     */
    public boolean isProductPurchased(IssuesModel NewspaperModel ) {
        boolean retVal = false;
        try {
            this.OpenDB();
            String isql = "SELECT issueid FROM BoughtProducts WHERE issueid = "+NewspaperModel.id;
            Cursor localCursor = this.sqdb.rawQuery(isql, null);
            if(localCursor.getCount() > 0) {
                retVal = true;
            }
            localCursor.close();
        }
        catch (Exception e){

        }
        finally {
            this.CloseDB();
        }
        return retVal;
    }

    /**
     * Runs a plain INSERT without checking for an existing row, so calling it twice stores two
     * rows for the same issue. Errors are ignored.
     */
    public void savePurchasedProduct(IssuesModel NewspaperModel) {
        this.OpenDB();
        try{
            SQLiteStatement localSQLiteStatement = this.sqdb.compileStatement("INSERT INTO BoughtProducts (issueid) VALUES (?)");
            localSQLiteStatement.bindLong(1,NewspaperModel.id);
            localSQLiteStatement.executeInsert();
        }
        catch(Exception e) {
        }
        finally {
            this.CloseDB();
        }
    }


}
