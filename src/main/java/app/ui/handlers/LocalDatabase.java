/*
 * Stores the app's data in one SQLite database: copies of server rows (groups, places, members,
 * links, tasks, templates, story events) and one table of per-group settings kept only on this
 * device. The constructor opens the file through DbHelper, whose callbacks create every table on a
 * new file and drop and recreate all of them on any version change, all through the table objects'
 * createTable and dropTable. Each table object extends TableBase, which builds its schema from the
 * ColumnInfo descriptors the subclass declares and holds the shared query, count, read, write and
 * server-sync helpers. Row classes often carry several fields for one column. rowFromCursor fills
 * every one of them from the same stored value, and toContentValues chooses which one to store, so
 * callers may read and set any of the names. All table objects share the db field, the logger and
 * the app object of this instance.
 */
package app.ui.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.table.DataTable;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store. Owns the single SQLiteDatabase that the table objects below share. They
 * are inner classes and reach db, logger and app through this instance, as in LogDatabase. The
 * server's rows (group register, group places) arrive as DataTable and are copied in by
 * GroupRow.load and PlaceRow.readRow. Failures while opening are logged rather than thrown.
 *
 * Callers reach some columns under more than one row field (for example a time as Long ms and as
 * Timestamp). Every such field is filled when a row is read, and when a row is written the first
 * of them that is set (in the order declared) is stored.
 */
public class LocalDatabase {
    /**
     * Supplies the locale for every formatted log line, logException for caught failures, and
     * myDevice, whose deviceId the member, task and story lookups use to find this device's own
     * rows. Several lookups check myDevice and its deviceId for null before use and return null or
     * 0 instead of querying.
     */
    public Lev_ThisApplication app;

    /**
     * The sink for every log line written here, and the clock: each time stamp these tables write
     * by default (change times, last-seen times, acknowledgement times, creation times) comes from
     * its nowUtcMillis.
     */
    public DateTimeHelper logger;

    /**
     * Set by the DbHelper callbacks while the file opens, and then by the constructor from
     * getWritableDatabase. When both attempts throw, the constructor only logs, so db holds
     * whatever a callback assigned before the failure, or null if none ran. A later table call
     * that reaches db then fails inside that call, and only the methods with their own catch turn
     * this into a log entry.
     */
    public SQLiteDatabase db;

    /**
     * Field initializers run before the constructor body, so every table object already exists
     * when getWritableDatabase fires the create or upgrade callbacks that use them.
     */
    public GroupRegisterTable       groupRegister       = new GroupRegisterTable();
    public GroupRegisterLocalTable  groupRegisterLocal  = new GroupRegisterLocalTable();
    public GroupPlacesTable         groupPlaces         = new GroupPlacesTable();
    public MemberTable              memberTable         = new MemberTable();
    public GroupLinkTable           groupLinkTable      = new GroupLinkTable();
    public TaskTable                taskTable           = new TaskTable();
    public TaskTemplateTable        taskTemplates       = new TaskTemplateTable();
    public StoryEventTable          storyEvents         = new StoryEventTable();

    /**
     * Other names callers use for the same table objects.
     */
    public TaskTemplateTable        taskTemplateTable   = taskTemplates;
    /**
     * Each alias copies a reference once, while the object is being built. Field initializers run
     * top to bottom and the aliases are declared after their targets, so none of them is null.
     * They share all state with their target, but assigning a new object to the primary field
     * later would leave every alias on the old one.
     */
    public TaskTemplateTable        templates           = taskTemplates;
    public TaskTable                tasks               = taskTable;
    public StoryEventTable          eventsTable         = storyEvents;
    public MemberTable              members             = memberTable;
    public MemberTable              membersTable        = memberTable;
    public MemberTable              database            = memberTable;
    public GroupRegisterTable       groupCache          = groupRegister;
    public GroupRegisterTable       groupStore          = groupRegister;
    public GroupRegisterTable       mobilityGroupLive   = groupRegister;
    public GroupRegisterLocalTable  groupRegisterTable  = groupRegisterLocal;
    public GroupRegisterLocalTable  localGroupLive      = groupRegisterLocal;
    // the places table keeps the time of its last change (lastChangeMillis)
    public GroupPlacesTable         changeTracker       = groupPlaces;


    /**
     * Builds the store for one application object. No failure is thrown to the caller: any
     * exception from the steps below, including one from the retry, goes to app.logException. A
     * caller therefore gets an object even when the database did not open, and db then holds
     * whatever a callback assigned before the failure, or null.
     */
    public LocalDatabase(Lev_ThisApplication app) {
        // Prefix of every log line this constructor writes, so the lines of one start-up read as
        // one sequence.
        String thisActionString = "Lev_Sqlite" + " NEW: ";
        try {
            this.app = app;
            // logger must be assigned before the helper opens the database, because the callbacks
            // and table methods log through it.
            logger = app.dateTimeHelper;

            // Logged before any step that can fail, so the log shows how far the start-up got by
            // which of the later lines appear.
            logger.log(thisActionString);

            // Constructing the helper does not touch the file. SQLiteOpenHelper opens or creates
            // it only when a database is first asked for, on the next step, and that is where the
            // create, upgrade and downgrade callbacks run.
            DbHelper myHelper = new DbHelper(app.getApplicationContext());
            logger.log(thisActionString + "MyDbHelper ok");
            try {
                // Opening runs onCreate on a new file, onUpgrade or onDowngrade when the stored
                // version differs from the one DbHelper passes, and then onOpen. Each of them
                // assigns db before this assignment completes, so the table calls made inside the
                // callbacks already see the open database.
                db = myHelper.getWritableDatabase();
            } catch (Exception initEx) {
                // The first failure is logged with its message before the retry, so when the retry
                // fails as well the log holds both attempts: this line, and the entry the outer
                // catch writes.
                logger.log(String.format(app.locale, "%s MyDbHelper.getWritableDatabase(); first try Exception: %s", thisActionString, initEx.getMessage()));

                // This is the only retry. If it throws as well, the outer catch logs the exception
                // and db stays null.
                db = myHelper.getWritableDatabase();
            }
            // Reached only when one of the two opening attempts returned a database.
            logger.log(thisActionString + "myDB ok");
        } catch (Exception ex) {
            // Catches failures from every step above, the retry included. Nothing is rethrown, so
            // construction always completes and the failure is visible only in the log.
            app.logException(thisActionString, ex, null);
        }
    }


    /**
     * An inner, not static, class, so its callbacks can write the outer db field and call the
     * outer table objects directly. It holds no state of its own.
     */
    public class DbHelper extends SQLiteOpenHelper {

        /**
         * The null argument selects the platform's default cursor factory. The file name and
         * version given here identify the database; a different version number on the next open
         * decides between onUpgrade and onDowngrade.
         */
        public DbHelper(Context context) {
            // Changing the version in either direction drops every table and rebuilds them; the
            // server copies are fetched again on the next sync.
            super(context, "Lev.db", null, 1);
        }

        /**
         * Runs on every open, after any create, upgrade or downgrade, so db points at the open
         * database whichever path the file took.
         */
        @Override
        public void onOpen(SQLiteDatabase database) {
            db = database;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The statements below go through the outer db field, and onCreate runs before the
            // constructor's own assignment completes.
            db = database;

            // Tables are created in a fixed order, but createTable declares no foreign keys, so no
            // table depends on another and this order could change freely.
            groupRegister.createTable();
            groupRegisterLocal.createTable();
            groupPlaces.createTable();
            memberTable.createTable();
            groupLinkTable.createTable();
            taskTable.createTable();
            taskTemplates.createTable();
            storyEvents.createTable();
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any version increase discards every table, the device-only settings in
            // L2GroupRegisterLocal included, and recreates the current schema empty.
            rebuild(database);
        }

        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Without this override SQLiteOpenHelper refuses to open a file whose stored version
            // is higher than the one requested. Here such a file is rebuilt empty instead, the
            // same as an upgrade.
            rebuild(database);
        }

        /**
         * Drops all eight tables and then recreates them. DROP TABLE IF EXISTS lets a table that
         * an older file never had pass without error. Both rows copied from the server and rows
         * that exist only on this device (L2GroupRegisterLocal) are lost.
         */
        public void rebuild(SQLiteDatabase database) {
            // Set first because dropTable and createTable run their SQL through the outer db
            // field, not through the parameter.
            db = database;

            groupRegister.dropTable();
            groupRegisterLocal.dropTable();
            groupPlaces.dropTable();
            memberTable.dropTable();
            groupLinkTable.dropTable();
            taskTable.dropTable();
            taskTemplates.dropTable();
            storyEvents.dropTable();

            // onCreate assigns db again and runs the same createTable sequence that a new file
            // gets, so a rebuilt file and a new file have the same schema.
            onCreate(database);
        }
    }

    /**
     * This is the base for one table: it holds the table name, the column descriptors and the
     * shared query, delete, read and write helpers. Subclasses set tableName in an instance
     * initializer, which runs after this class's field initializers.
     */
    public class TableBase {
        /**
         * A placeholder. Every subclass overwrites it in an instance initializer, which runs
         * before its column descriptors are built and before any of its methods can be called, so
         * no SQL is ever built with this value.
         */
        public String tableName = "TableClass";

        /**
         * Filled by the ColumnInfo constructor as each typed descriptor is created. Its order is
         * therefore the order in which the subclass declares its columns, which is the column
         * order createTable emits and the order syncFromDb scans.
         */
        public ArrayList<ColumnInfo> columns = new ArrayList<>();

        /**
         * Every table declares _id INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid.
         */
        public ColumnInfo idColumn = new ColumnInfo("_id", null);

        /**
         * Names one column and its SQL type. Because it is an inner class of TableBase, its
         * constructor adds itself to the columns list of the very table object that creates it, so
         * declaring a descriptor field is enough to put the column in the schema.
         */
        public class ColumnInfo {
            public String          columnName;
            public String          columnType;

            /**
             * A descriptor with a type is part of the schema that createTable builds.
             */
            public ColumnInfo(String columnName, String columnType) {
                this.columnName = columnName;
                this.columnType = columnType;
                // The null type of idColumn keeps _id out of columns. createTable writes _id
                // itself as the primary key, and syncFromDb, which scans only columns, never
                // copies a server field into _id.
                if (columnType != null) {
                    columns.add(this);
                }
            }
        }

        /**
         * Base of every row class. rowId is the _id of the stored row: null for a row never
         * inserted, for one filled from a server table, or after a failed insert. Every update by
         * _id needs it set. readValues is used only by L2GroupRegisterLocal rows.
         */
        public class RowBase {
            public Long     rowId;
            // the stored values as read, for a row whose fields name one column several times
            public ContentValues readValues;
        }

        /**
         * While a read row is written: its values as read, and the fields of the column being
         * put. Of several fields for one column, the one changed since the read is stored; one
         * set to null, with none set to another value, clears the column.
         */
        public ContentValues readValues = null;
        /**
         * Set by firstLong and firstString and consumed by the very next changedValue call, which
         * clears it. toContentValues therefore calls them as the argument of a putLong or
         * putString, so the field array and the column it belongs to always meet in one put.
         */
        public Object[] fieldValues = null;

        /**
         * Chooses the value to store for one column. With no read values, no field array, or a
         * column not in the read values, objValue passes through unchanged. Otherwise the fields
         * are scanned in order: the first non-null field whose text differs from the stored text
         * is returned. A null field over a stored value turns the result to null, unless a later
         * field differs. Example: stored 1000 with fields 1000, 1000, 1000, 2000 gives 2000.
         * Stored 5 with fields null and 5 gives null, which clears the column.
         */
        public Object changedValue(String columnName, Object objValue) {
            // Taken into a local and cleared at once, so an array left from one column can never
            // be applied to a later put that has no array of its own.
            Object[] fields = fieldValues;
            fieldValues = null;
            if (readValues != null && fields != null && readValues.containsKey(columnName)) {
                // Values are compared as text. A Long field 1000 matches a stored INTEGER 1000
                // because both render as "1000", so numeric and text columns share one comparison.
                String read = readValues.getAsString(columnName);
                for (Object field : fields) {
                    if (field != null && !String.valueOf(field).equals(read)) {
                        return field;
                    }
                    if (field == null && read != null) {
                        objValue = null;
                    }
                }
            }
            // Reached either with objValue unchanged, when no comparison applies or every set
            // field equals the stored value, or with null when a null field sat over a stored
            // value and no other field differed.
            return objValue;
        }

        /**
         * Builds and runs CREATE TABLE from the descriptors. For example, L2GroupLinks gives
         * "CREATE TABLE L2GroupLinks ( _id INTEGER PRIMARY KEY,LinkID INTEGER,SubscriptionKey
         * INTEGER,... )". Without IF NOT EXISTS it throws when the table already exists, so it
         * suits only a file without the table: onCreate on a new file, or after rebuild's drops.
         */
        public void createTable() {
            StringBuilder query = new StringBuilder("CREATE TABLE ");
            query.append(tableName);
            query.append(" ( ");
            query.append(idColumn.columnName);
            // Declaring _id as INTEGER PRIMARY KEY makes it the rowid. insert therefore returns
            // it, and updateValues can match it.
            query.append(" INTEGER PRIMARY KEY");
            for (ColumnInfo column : columns) {
                query.append(",");
                query.append(column.columnName);
                query.append(" ");
                query.append(column.columnType);
            }
            query.append(" )");
            // execSQL throws on failure, and onCreate does not catch. The exception leaves
            // getWritableDatabase, and the constructor's retry or catch handles it.
            db.execSQL(query.toString());
        }

        /**
         * IF EXISTS lets this run without error on a file where the table was never created, which
         * is what lets rebuild drop tables an older file never had.
         */
        public void dropTable() {
            String query = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(query);
        }

        /**
         * Builds SELECT * with optional clauses, leaving out any null or empty argument. The
         * strings go into the SQL text verbatim, so callers pass finished SQL fragments. The
         * returned cursor belongs to the caller, who must close it.
         */
        public Cursor query(String where, String orderBy, String limit) {
            StringBuilder query = new StringBuilder("SELECT * FROM ");
            query.append(tableName);

            // Each clause is added only for a non-null, non-empty argument. For example,
            // query("PlaceDisabled=0", "PlaceLabel ASC", null) gives "SELECT * FROM L2GroupPlaces
            // WHERE ( PlaceDisabled=0 ) ORDER BY PlaceLabel ASC". With all three arguments null it
            // selects every row in storage order.
            if ((where != null) && (!(where.equals("")))) {
                query.append(" WHERE ( ");
                query.append(where);
                query.append(" )");
            }
            if ((orderBy != null) && (!(orderBy.equals("")))) {
                query.append(" ORDER BY ");
                query.append(orderBy);
            }
            if ((limit != null) && (!(limit.equals("")))) {
                query.append(" LIMIT ");
                query.append(limit);
            }

            // No arguments are bound, so any value has to be written into the where text itself.
            // The overload below binds '?' arguments instead, and the named lookups of the tables
            // use that one.
            return db.rawQuery(query.toString(), null);
        }

        /**
         * The same query with "?" placeholders in where, filled from args.
         */
        public Cursor query(String where, String[] args, String orderBy, String limit) {
            // A null column list selects all columns, as SELECT * does above. args fill the '?' in
            // where in order, and a null orderBy or limit is simply left out by
            // SQLiteDatabase.query.
            return db.query(tableName, null, where, args, null, null, orderBy, limit);
        }

        /**
         * A null where deletes every row in the table. The log line records which case ran and how
         * many rows were removed.
         */
        public int delete(String where) {
            // db.delete itself treats a null where as no condition. The branch below only chooses
            // the log text.
            int result = db.delete(tableName, where, null);
            if(where != null) {
                // The log line records the where text and the count db.delete reported.
                logger.log(String.format(app.locale, "Delete %s where %s (%d rows deleted)", tableName, where, result));
            } else {
                logger.log(String.format(app.locale, "Delete %s (ALL %d rows deleted)", tableName, result));
            }
            return result;
        }

        /**
         * Number of rows, all of them for a null where; the where's '?' take the given arguments.
         */
        public Long count(String where, String... whereArgs) {
            // queryNumEntries treats a null where as all rows. The arguments bind in order, and an
            // empty array binds none, which is what groupIds gives for a null or empty group list.
            return DatabaseUtils.queryNumEntries(db, tableName, where, whereArgs);
        }

        /**
         * The sum of one integer column over all rows (0 for an empty table).
         */
        public Long total(ColumnInfo column) {
            // SQLite's TOTAL yields 0.0 rather than NULL when no row has a value, and longForQuery
            // reads it back as a whole number, so the result is never null. Example: stored
            // RegGroupIDs 3, 5 and 9 give 17.
            return DatabaseUtils.longForQuery(db, "SELECT TOTAL(" + column.columnName + ") FROM " + tableName, null);
        }

        /**
         * The largest value of one integer column, 0 for an empty table or all NULL.
         */
        public Long maxOf(ColumnInfo column) {
            // IFNULL turns MAX's NULL, over an empty or all-NULL column, into 0. An empty table
            // therefore reads as 0, the same value the lastUpdateMs fields start with.
            return DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + column.columnName + "),0) FROM " + tableName, null);
        }

        public Long insertValues(ContentValues values) {
            return db.insert(tableName, null, values); // -1 if failed
        }

        /**
         * Matches one row by _id. A null rowId becomes the text "null", which no integer _id
         * equals, so the call changes nothing and returns false instead of throwing.
         */
        public boolean updateValues(ContentValues values, Long rowId) {
            return db.update(tableName, values, "_id=?", new String[]{String.valueOf(rowId)}) > 0;
        }

        /**
         * Inserts a row's values and keeps the new rowid on the row (null when the insert failed).
         */
        public Long insertRow(RowBase row, ContentValues values) {
            Long result = insertValues(values);
            // The Long result is unboxed for the comparison. A failed insert returns -1 and leaves
            // rowId null, so a later saveAction or saveTask tries to insert again rather than
            // update a row that does not exist.
            row.rowId = result > -1 ? result : null;
            return result;
        }

        /**
         * Writes a row's values back by its _id. True only when a row was changed.
         */
        public boolean updateRow(RowBase row, ContentValues values) {
            // Starts false, so a thrown update, logged below, reports no change to the caller.
            boolean result = false;
            try {
                result = updateValues(values, row.rowId);
            } catch (Exception ex) {
                // Logged with the table name; the caller sees only false and cannot tell a failure
                // from a row that did not match.
                app.logException(String.format(app.locale, "%s.%s.Update: ", "Lev_Sqlite", tableName), ex, null);
            }
            return result;
        }

        /**
         * Maps the stored SQLite type to a Java object: INTEGER gives Long, FLOAT gives Double,
         * TEXT gives String, BLOB gives byte[], and NULL gives null. A column name missing from
         * the cursor, or any cursor error, yields null, and the error is logged.
         */
        public Object readField(ColumnInfo column, Cursor rs) {
            // result stays null on every path that does not reach a typed getter: a missing
            // column, a NULL value, or an exception.
            Object result = null;
            try {
                int columnIndex = rs.getColumnIndex(column.columnName);
                // getColumnIndex gives -1 for a name the cursor lacks. The column then reads as
                // null instead of throwing, so a row is still built from the columns present.
                if(columnIndex != -1) {
                    // Dispatches on the type of the stored value, not the declared column type.
                    // SQLite lets a column of one declared type hold a value of another, and this
                    // returns what is actually stored.
                    switch(rs.getType(columnIndex)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            result = rs.getBlob(columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            result = rs.getDouble(columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            result = rs.getLong(columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            result = rs.getString(columnIndex);
                            break;
                    }
                }
            } catch (Exception ex) {
                // The message names the table and the column. The method then returns null for
                // that column and the caller goes on with the next.
                logger.log(String.format(app.locale, "%s.%s.getField(%s): Exception: %s", "Lev_Sqlite", tableName, column.columnName, ex.getMessage()));
            }
            return result;
        }

        public Object getValue(ColumnInfo column, Cursor rs) {
            // Another name for readField.
            return readField(column, rs);
        }

        /**
         * Accepts any numeric storage. A REAL 2.9 becomes 2 by truncation, and a TEXT "42" is
         * parsed. Text that is not a whole number throws NumberFormatException here, and the
         * calling rowFromCursor catches and logs it, keeping the fields read before.
         */
        public Long readLong(ColumnInfo column, Cursor rs) {
            Object value = readField(column, rs);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            // A BLOB value is neither Number nor String and reads as null, the same as NULL.
            return (value instanceof String) ? Long.valueOf((String) value) : null;
        }

        /**
         * intValue keeps only the low 32 bits, so a stored value outside the int range comes back
         * as a different number.
         */
        public Integer readInt(ColumnInfo column, Cursor rs) {
            Long value = readLong(column, rs);
            return value == null ? null : value.intValue();
        }

        /**
         * Same pattern as readLong: a number widens to double, and numeric text is parsed with
         * Double.valueOf, which throws on other text.
         */
        public Double readDouble(ColumnInfo column, Cursor rs) {
            Object value = readField(column, rs);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return (value instanceof String) ? Double.valueOf((String) value) : null;
        }

        /**
         * Renders any stored type with toString: an INTEGER 7 gives "7" and a REAL 1.5 gives
         * "1.5". NULL and a missing column stay null, not "null".
         */
        public String readString(ColumnInfo column, Cursor rs) {
            Object value = readField(column, rs);
            return value == null ? null : value.toString();
        }

        /**
         * Any non-zero number is true, so a flag stored as 2 reads as true. NULL stays null rather
         * than false, so callers have to treat three states.
         */
        public Boolean readBoolean(ColumnInfo column, Cursor rs) {
            Long value = readLong(column, rs);
            return value == null ? null : value != 0L;
        }

        /**
         * Times are stored as epoch milliseconds.
         */
        public Timestamp readTimestamp(ColumnInfo column, Cursor rs) {
            Long value = readLong(column, rs);
            return value == null ? null : new Timestamp(value);
        }

        /**
         * Unlike putLong and putString, this never goes through changedValue. REAL columns always
         * store the value passed in, and a null value is written as an explicit NULL, which clears
         * the column on update.
         */
        public void putDouble(ContentValues values, String columnName, Double objValue) {
            if(objValue != null) {
                values.put(columnName, objValue);
            } else {
                values.putNull(columnName);
            }
        }

        public void putLong(ContentValues values, String columnName, Long objValue) {
            // The cast holds because any field array that reaches changedValue here was set by
            // firstLong. A null result, whether passed in or chosen, is stored as an explicit
            // NULL.
            objValue = (Long) changedValue(columnName, objValue);
            if(objValue != null) {
                values.put(columnName, objValue);
            } else {
                values.putNull(columnName);
            }
        }

        /**
         * Widens to Long and goes through putLong, so an Integer column follows the same NULL rule
         * and the same alias choice.
         */
        public void putInt(ContentValues values, String columnName, Integer objValue) {
            putLong(values, columnName, objValue == null ? null : objValue.longValue());
        }

        /**
         * As putLong, for text. Any field array here came from firstString, and a null result
         * clears the column.
         */
        public void putString(ContentValues values, String columnName, String objValue) {
            objValue = (String) changedValue(columnName, objValue);
            if(objValue != null) {
                values.put(columnName, objValue);
            } else {
                values.putNull(columnName);
            }
        }

        /**
         * Stores true as 1 and false as 0, matching readBoolean's non-zero test. null is stored as
         * NULL.
         */
        public void putBoolean(ContentValues values, String columnName, Boolean objValue) {
            putLong(values, columnName, bitOf(objValue));
        }

        /**
         * Stores the Timestamp as its epoch milliseconds, the form readTimestamp reads back.
         */
        public void putTimestamp(ContentValues values, String columnName, Timestamp objValue) {
            putLong(values, columnName, msOf(objValue));
        }

        /**
         * Where a row carries one column under several fields, the first field that is set is
         * stored.
         */
        public Long firstLong(Long... objValues) {
            // Records the whole array for changedValue before picking. The result is the first
            // non-null value, so (null, 42) gives 42, and (null, null) gives null, which the put
            // then stores as NULL.
            fieldValues = objValues;
            for (Long objValue : objValues) {
                if (objValue != null) {
                    return objValue;
                }
            }
            return null;
        }

        /**
         * Picks the first non-null value like firstLong, but leaves fieldValues untouched, so a
         * value chosen here is never compared with the read values.
         */
        public Double firstDouble(Double... objValues) {
            for (Double objValue : objValues) {
                if (objValue != null) {
                    return objValue;
                }
            }
            return null;
        }

        /**
         * String counterpart of firstLong: records the array for changedValue, then returns the
         * first non-null entry.
         */
        public String firstString(String... objValues) {
            fieldValues = objValues;
            for (String objValue : objValues) {
                if (objValue != null) {
                    return objValue;
                }
            }
            return null;
        }

        public Long msOf(Timestamp objValue) {
            return objValue == null ? null : objValue.getTime();
        }

        /**
         * Returns 1L, 0L or null. putBoolean stores it through putLong.
         */
        public Long bitOf(Boolean objValue) {
            return objValue == null ? null : (objValue ? 1L : 0L);
        }

        /**
         * Widens an Integer to Long and keeps null as null.
         */
        public Long longOf(Integer objValue) {
            return objValue == null ? null : objValue.longValue();
        }

        /**
         * Readers for a server row: the current row of a DataTable, by column index. An index of
         * -1 (column not sent) or a NULL field gives null.
         */
        public Long serverLong(DataTable table, int dataIndex) {
            // Both an index of -1 and a NULL field give null, so a column the server left out and
            // one it sent as NULL look the same to the row readers.
            if (dataIndex < 0 || table.isNullField(dataIndex)) {
                return null;
            }
            return table.getLongAt(dataIndex, 0L);
        }

        public Integer serverInt(DataTable table, int dataIndex) {
            Long value = serverLong(table, dataIndex);
            return value == null ? null : value.intValue();
        }

        /**
         * Reads the field as text first and then parses it. A field whose text is not a number
         * throws NumberFormatException to the caller, and null stays null.
         */
        public Double serverDouble(DataTable table, int dataIndex) {
            String value = serverString(table, dataIndex);
            return value == null ? null : Double.valueOf(value);
        }

        public String serverString(DataTable table, int dataIndex) {
            if (dataIndex < 0 || table.isNullField(dataIndex)) {
                return null;
            }
            // The "%s" pattern turns the field into text whatever its server type, which is also
            // the text serverDouble parses.
            return table.formatField(dataIndex, null, "%s");
        }

        /**
         * Any non-zero value is true; a missing or NULL field stays null.
         */
        public Boolean serverBoolean(DataTable table, int dataIndex) {
            Long value = serverLong(table, dataIndex);
            return value == null ? null : value != 0L;
        }

        public Timestamp serverTimestamp(DataTable table, int dataIndex) {
            Long value = serverLong(table, dataIndex);
            return value == null ? null : new Timestamp(value);
        }

        /**
         * Stores the rows of a server answer (task templates, tasks, story events, members),
         * matching columns by name: a row updates the stored row with the same keys in the columns
         * the server sent, or is inserted; a row the server marks Deleted removes it. The number of
         * rows read.
         */
        public int syncFromDb(DataTable table, ColumnInfo... keys) {
            // A missing table or row list counts as nothing read, and no transaction is opened.
            if (table == null || table.rows == null) {
                return 0;
            }
            // Server names are later matched to columns without regard to case, so a server field
            // "regGroupId" fills RegGroupID. A server column that matches no descriptor is
            // ignored.
            String[] names = table.metaData.getColumnNames();
            StringBuilder where = new StringBuilder();
            // Builds the match on the key columns. For example, keys TaskTemplateID and RegGroupID
            // give "TaskTemplateID=? AND RegGroupID=?". The '?' are filled for each row from that
            // row's own values.
            for (ColumnInfo key : keys) {
                where.append(where.length() > 0 ? " AND " : "").append(key.columnName).append("=?");
            }
            int count = 0;
            // one transaction, so that two syncs of the same rows (a page's and a save's) never both insert a row
            db.beginTransaction();
            // The try/finally ends the transaction on every path. Since nothing here catches, an
            // exception skips setTransactionSuccessful, rolls back every row of this call, and
            // then propagates to the caller.
            try {
                // Walks the server rows. moveFirst is false on an empty table, so no row is
                // touched, the empty transaction is committed, and 0 is returned.
                for (boolean more = table.moveFirst(); more; more = table.moveNext()) {
                    ContentValues values = new ContentValues();
                    boolean deleted = false;
                    for (int i = 0; i < names.length; i++) {
                        // "Deleted" is matched case-sensitively, unlike the stored columns, and
                        // only a non-zero value marks the row. A NULL or 0 leaves the row to be
                        // stored.
                        deleted |= names[i].equals("Deleted") && Boolean.TRUE.equals(serverBoolean(table, i));
                        for (ColumnInfo column : columns) {
                            if (!column.columnName.equalsIgnoreCase(names[i])) {
                                continue;
                            }
                            // The declared type picks the reader: INTEGER columns get Long, REAL
                            // get Double, anything else String. A server NULL is put as null and
                            // therefore clears the column on update.
                            if (column.columnType.equals("INTEGER")) {
                                values.put(column.columnName, serverLong(table, i));
                            } else if (column.columnType.equals("REAL")) {
                                values.put(column.columnName, serverDouble(table, i));
                            } else {
                                values.put(column.columnName, serverString(table, i));
                            }
                        }
                    }
                    String[] args = new String[keys.length];
                    for (int k = 0; k < keys.length; k++) {
                        // Key values are taken from this row's own collected values, so each row
                        // is matched on the server's values for the key columns.
                        args[k] = values.getAsString(keys[k].columnName);
                    }
                    // A deleted row removes every stored row with those keys. Otherwise the update
                    // changes the matching rows, and only when none matched is the row inserted.
                    // Example: TaskTemplateID 12 not yet stored makes update return 0, so it is
                    // inserted; the next sync of 12 updates it. On update, columns the server did
                    // not send keep their stored values.
                    if (deleted) {
                        db.delete(tableName, where.toString(), args);
                    } else if (db.update(tableName, values, where.toString(), args) == 0) {
                        insertValues(values);
                    }
                    // Counts every server row, deleted ones included, not only the rows written.
                    count++;
                }
                // Marks the batch for commit. endTransaction in finally then makes all rows of
                // this call visible at once.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return count;
        }
    }


    /**
     * L2GroupRegister: the groups this device belongs to, copied from the server.
     */
    public class GroupRegisterTable extends TableBase {
        {
            // Runs after TableBase's initializers and before this class's descriptors, so the name
            // is in place before any descriptor registers or any SQL is built.
            tableName = "L2GroupRegister";
        }

        /**
         * Used only in log prefixes, to name the table object.
         */
        public String tag = "GroupRegisterTableClass";

        /**
         * The newest LastUpdate_ms of the stored groups, as loaded by loadLastUpdateMs.
         */
        public long lastUpdateMs = 0L;

        /**
         * Each descriptor registers itself in columns as it is built, so this declaration order is
         * the CREATE TABLE column order. createTable runs only from onCreate, so an existing file
         * gains a newly declared column only when the version in DbHelper changes, which rebuilds
         * every table.
         */
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      consentFlagsColumn               = new ColumnInfo("ConsentFlags", "INTEGER");
        public ColumnInfo      groupNameColumn                  = new ColumnInfo("GroupName", "TEXT");
        public ColumnInfo      myPrivacyConsentFlagsColumn      = new ColumnInfo("MyPrivacyConsentFlags", "INTEGER");
        public ColumnInfo      adminFlagColumn                  = new ColumnInfo("AdminFlag", "INTEGER");
        public ColumnInfo      repoIdColumn                     = new ColumnInfo("RepoID", "INTEGER");
        public ColumnInfo      colourKeyColumn                  = new ColumnInfo("ColourKey", "TEXT");
        public ColumnInfo      endTimeMsColumn                  = new ColumnInfo("EndTime_ms", "INTEGER");
        public ColumnInfo      privacyFlagsColumn               = new ColumnInfo("PrivacyFlags", "INTEGER");
        public ColumnInfo      membersOnlyRestrictionFlagColumn = new ColumnInfo("MembersOnlyRestrictionFlag", "INTEGER");
        public ColumnInfo      amIPendingColumn                 = new ColumnInfo("AmIPending", "INTEGER");
        public ColumnInfo      syncFlagColumn                   = new ColumnInfo("SyncFlag", "INTEGER");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");
        public ColumnInfo      iconNameColumn                   = new ColumnInfo("IconName", "TEXT");

        /**
         * One group as held here. Several fields share a column: groupId and registerGroupId;
         * groupName and title; colourKey, colorName and groupColour; endTimeMs and validUntil;
         * pendingRestrictionFlag and amIPending. The fields marked not stored live only on the
         * object and are never written.
         */
        public class GroupRow extends RowBase {
            public Long            groupId;
            public Long            consentFlags;
            public String          groupName;
            public Long            myPrivacyConsentFlags;
            public Long            adminFlag;
            public Long            repoId;
            public int             alertCount; // not stored
            public int             alertCountTotal; // not stored
            public int             newAlerts; // not stored
            public int             numberNew; // not stored
            public int             totalAlerts; // not stored
            public int             totalNumber; // not stored
            public boolean         wasLocked; // not stored
            public long            lastAlertMs; // not stored
            public long            lastAlertTimeMs; // not stored
            public long            lastNotifiedEventId; // not stored
            public long            maxEventLogId; // not stored
            public Long            registerGroupId;
            public String          title;
            public String          colourKey;
            public String          colorName;
            public String          groupColour;
            public Long            endTimeMs;
            public Long            validUntil; // the expiry, stored as EndTime_ms
            public app.billing.Purchase purchase; // a purchase made for the group here; not stored
            public String          groupId2; // the group's icon name, stored as IconName
            public Long            privacyFlags;
            public Long            membersOnlyRestrictionFlag;
            public Long            pendingRestrictionFlag;
            public Long            syncFlag;
            public Long            amIPending;
            public Long            lastUpdateMs;

            public GroupRow() {
            }

            /**
             * Fills this row from the current row of the server's group register.
             */
            public void load(GroupColumns columns, DataTable table) {
                // Cleared because the values come from the server, not from a stored row. A loaded
                // row is stored through insert; update by a null _id would match nothing.
                rowId = null;
                // Each alias of a column is filled from the same server field, so toContentValues
                // stores the same value whichever alias it picks.
                groupId = serverLong(table, columns.regGroupIdIndex);
                registerGroupId = serverLong(table, columns.regGroupIdIndex);
                consentFlags = serverLong(table, columns.consentFlagsIndex);
                groupName = serverString(table, columns.groupNameIndex);
                title = serverString(table, columns.groupNameIndex);
                myPrivacyConsentFlags = serverLong(table, columns.myPrivacyConsentFlagsIndex);
                adminFlag = serverLong(table, columns.adminFlagIndex);
                repoId = serverLong(table, columns.repoIdIndex);
                colourKey = serverString(table, columns.colourKeyIndex);
                colorName = serverString(table, columns.colourKeyIndex);
                groupColour = serverString(table, columns.colourKeyIndex);
                endTimeMs = serverLong(table, columns.endTimeMsIndex);
                // validUntil mirrors endTimeMs, and both feed EndTime_ms.
                validUntil = endTimeMs;
                privacyFlags = serverLong(table, columns.privacyFlagsIndex);
                membersOnlyRestrictionFlag = serverLong(table, columns.membersOnlyRestrictionFlagIndex);
                pendingRestrictionFlag = serverLong(table, columns.amIPendingIndex);
                amIPending = serverLong(table, columns.amIPendingIndex);
                syncFlag = serverLong(table, columns.syncFlagIndex);
                lastUpdateMs = serverLong(table, columns.lastUpdateMsIndex);
            }
        }

        /**
         * The index of each stored column in the server's group register.
         */
        public class GroupColumns {
            public int regGroupIdIndex;
            public int consentFlagsIndex;
            public int groupNameIndex;
            public int myPrivacyConsentFlagsIndex;
            public int adminFlagIndex;
            public int repoIdIndex;
            public int colourKeyIndex;
            public int endTimeMsIndex;
            public int privacyFlagsIndex;
            public int membersOnlyRestrictionFlagIndex;
            public int amIPendingIndex;
            public int syncFlagIndex;
            public int lastUpdateMsIndex;

            /**
             * Looks every name up once per server table, so load can read each row by index. A
             * name the server does not send stays at the lookup's -1, and its fields load as null.
             */
            public GroupColumns(DataTable table) {
                regGroupIdIndex = table.indexOfColumn("RegGroupID");
                consentFlagsIndex = table.indexOfColumn("ConsentFlags");
                groupNameIndex = table.indexOfColumn("GroupName");
                myPrivacyConsentFlagsIndex = table.indexOfColumn("MyPrivacyConsentFlags");
                adminFlagIndex = table.indexOfColumn("AdminFlag");
                repoIdIndex = table.indexOfColumn("RepoID");
                colourKeyIndex = table.indexOfColumn("ColourKey");
                endTimeMsIndex = table.indexOfColumn("EndTime_ms");
                privacyFlagsIndex = table.indexOfColumn("PrivacyFlags");
                membersOnlyRestrictionFlagIndex = table.indexOfColumn("MembersOnlyRestrictionFlag");
                amIPendingIndex = table.indexOfColumn("AmIPending");
                syncFlagIndex = table.indexOfColumn("SyncFlag");
                lastUpdateMsIndex = table.indexOfColumn("LastUpdate_ms");
            }
        }

        /**
         * Reads the current cursor row; it does not move the cursor. On an exception the fields
         * read so far are kept and the rest stay null, and the partly filled row is still returned
         * rather than null.
         */
        public GroupRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            GroupRow result = null;
            try {
                result = new GroupRow();
                result.rowId = readLong(idColumn, rs);
                result.groupId = readLong(regGroupIdColumn, rs);
                result.consentFlags = readLong(consentFlagsColumn, rs);
                result.groupName = readString(groupNameColumn, rs);
                result.myPrivacyConsentFlags = readLong(myPrivacyConsentFlagsColumn, rs);
                result.adminFlag = readLong(adminFlagColumn, rs);
                result.repoId = readLong(repoIdColumn, rs);
                result.registerGroupId = readLong(regGroupIdColumn, rs);
                result.title = readString(groupNameColumn, rs);
                result.colourKey = readString(colourKeyColumn, rs);
                result.colorName = readString(colourKeyColumn, rs);
                result.groupColour = readString(colourKeyColumn, rs);
                result.endTimeMs = readLong(endTimeMsColumn, rs);
                result.validUntil = result.endTimeMs;
                result.privacyFlags = readLong(privacyFlagsColumn, rs);
                result.membersOnlyRestrictionFlag = readLong(membersOnlyRestrictionFlagColumn, rs);
                result.pendingRestrictionFlag = readLong(amIPendingColumn, rs);
                result.syncFlag = readLong(syncFlagColumn, rs);
                result.amIPending = readLong(amIPendingColumn, rs);
                result.lastUpdateMs = readLong(lastUpdateMsColumn, rs);
                // IconName lands in groupId2, which toContentValues writes back to IconName.
                result.groupId2 = readString(iconNameColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * This table never sets readValues, so for each shared column the first non-null field
         * wins: groupId before registerGroupId, groupName before title, colourKey before colorName
         * and groupColour. A row read and then changed only in a later alias keeps the stored
         * value, because the earlier alias still holds it. Example: title set to "Team B" while
         * groupName still holds "Team A" stores "Team A".
         */
        public ContentValues toContentValues(GroupRow row) {
            ContentValues values = new ContentValues();
            putLong(values, regGroupIdColumn.columnName, firstLong(row.groupId, row.registerGroupId));
            putLong(values, consentFlagsColumn.columnName, row.consentFlags);
            putString(values, groupNameColumn.columnName, firstString(row.groupName, row.title));
            putLong(values, myPrivacyConsentFlagsColumn.columnName, row.myPrivacyConsentFlags);
            putLong(values, adminFlagColumn.columnName, row.adminFlag);
            putLong(values, repoIdColumn.columnName, row.repoId);
            putString(values, colourKeyColumn.columnName, firstString(row.colourKey, row.colorName, row.groupColour));
            putLong(values, endTimeMsColumn.columnName, firstLong(row.endTimeMs, row.validUntil));
            putLong(values, privacyFlagsColumn.columnName, row.privacyFlags);
            putLong(values, membersOnlyRestrictionFlagColumn.columnName, row.membersOnlyRestrictionFlag);
            // AmIPending takes pendingRestrictionFlag first and amIPending second. Both are filled
            // from that column on a read, so a change has to go into pendingRestrictionFlag to be
            // stored.
            putLong(values, amIPendingColumn.columnName, firstLong(row.pendingRestrictionFlag, row.amIPending));
            putLong(values, syncFlagColumn.columnName, row.syncFlag);
            putLong(values, lastUpdateMsColumn.columnName, row.lastUpdateMs);
            putString(values, iconNameColumn.columnName, row.groupId2);
            return values;
        }

        /**
         * Inserts the row and returns the new rowid, or -1 on failure.
         */
        public Long insert(GroupRow row) {
            // insertRow also copies the new rowid onto the row, so a later update of the same
            // object reaches the inserted row.
            return insertRow(row, toContentValues(row));
        }

        /**
         * The sum of the stored RegGroupIDs, compared with the server's group checksum.
         */
        public Long checksum() {
            return total(regGroupIdColumn);
        }

        /**
         * Keeps the result in lastUpdateMs as well as returning it. 0 means no stored group has a
         * LastUpdate_ms.
         */
        public long loadLastUpdateMs() {
            lastUpdateMs = maxOf(lastUpdateMsColumn);
            return lastUpdateMs;
        }

        /**
         * The group's consent flags, or null when the group is not registered here.
         */
        public Long getFlags(Long regGroupId) {
            Long result = null;
            // Only the first matching row is read (limit "1"). A null regGroupId becomes the text
            // "null", which matches nothing, so the method returns null.
            Cursor rs = query(regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupId)}, null, "1");
            if (rs.moveToFirst()) {
                result = readLong(consentFlagsColumn, rs);
            }
            rs.close();
            return result;
        }

        /**
         * Stores the colour key chosen for a group. True when a row changed.
         */
        public boolean setGroupColour(Long regGroupId, String colourKey) {
            return setGroupValue(regGroupId, colourKeyColumn, colourKey);
        }

        /**
         * The name the colour dialog calls setGroupColour by on the group cache.
         */
        public boolean updateGroupColour(Long regGroupId, String colourKey) {
            return setGroupColour(regGroupId, colourKey);
        }

        /**
         * Stores a new name for a group. True when a row changed.
         */
        public boolean syncGroupName(Long regGroupId, String groupName) {
            return setGroupValue(regGroupId, groupNameColumn, groupName);
        }

        /**
         * Stores one text column of a group, e.g. the icon chosen for it. True when a row changed.
         */
        public boolean setGroupValue(Long regGroupId, ColumnInfo column, String value) {
            // Updates every stored row with that RegGroupID. Outside a local-settings write
            // readValues is null, so putString stores the value as given, and a null value clears
            // the column.
            ContentValues values = new ContentValues();
            putString(values, column.columnName, value);
            return db.update(tableName, values, regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupId)}) > 0;
        }

        /**
         * The label of a device (by TMM_ID) in a group, from the group's devices; null when the
         * device is not in the group.
         */
        public String getMemberLabel(Long regGroupId, long tmmId) {
            // Delegates to the member table. The whole member row is read to return one field.
            MemberTable.MemberRow row = memberTable.findDevice(regGroupId, tmmId);
            return row == null ? null : row.label;
        }

        /**
         * The RegGroupMemberID of a device (by TMM_ID) in a group; null when not in the group.
         */
        public Long getMemberId(Long regGroupId, long tmmId) {
            MemberTable.MemberRow row = memberTable.findDevice(regGroupId, tmmId);
            return row == null ? null : row.regGroupMemberId;
        }

        /**
         * This device's privacy consent flags for the group (bit 4 location, 8 places), 0 when the
         * group is not registered here.
         */
        public int getGroupMode(Long regGroupId) {
            // Defaults to 0, so an unknown group and a group whose flags are NULL both read as no
            // consent bits set.
            int result = 0;
            Cursor rs = query(regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupId)}, null, "1");
            if (rs.moveToFirst()) {
                Long flags = readLong(myPrivacyConsentFlagsColumn, rs);
                result = flags == null ? 0 : flags.intValue();
            }
            rs.close();
            return result;
        }

        /**
         * Writes the row back by its _id. True only when a row was changed.
         */
        public boolean update(GroupRow row) {
            return updateRow(row, toContentValues(row));
        }

        /**
         * submit and publish are other names for update. Like update, they return false for a row
         * without rowId.
         */
        public boolean submit(GroupRow row) { return update(row); }

        public boolean publish(GroupRow row) { return update(row); }

        /**
         * Writes the link's name into this table's GroupName column, through syncGroupName.
         */
        public boolean syncGroupLinkName(Long regGroupId, String linkName) { return syncGroupName(regGroupId, linkName); }
    }


    /**
     * L2GroupRegisterLocal: per group settings kept on this device only (goto place, SMS, map
     * home place).
     */
    public class GroupRegisterLocalTable extends TableBase {
        {
            tableName = "L2GroupRegisterLocal";
        }

        public String tag = "GroupRegisterLocalTableClass";

        /**
         * As in every table, declaration order is the column order. GotoPlaceName and
         * GotoPlaceLabel are separate columns: toContentValues fills GotoPlaceName from placeName
         * only, and GotoPlaceLabel from the label fields.
         */
        public ColumnInfo      gotoEtaMsColumn                  = new ColumnInfo("GotoETA_ms", "INTEGER");
        public ColumnInfo      gotoPlaceNameColumn              = new ColumnInfo("GotoPlaceName", "TEXT");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      gotoPlaceIdColumn                = new ColumnInfo("GotoPlaceID", "INTEGER");
        public ColumnInfo      gotoNearPlaceMetersColumn        = new ColumnInfo("GotoNearPlaceMeters", "INTEGER");
        public ColumnInfo      gotoPhoneNumberForSmsColumn      = new ColumnInfo("GotoPhoneNumberForSMS", "TEXT");
        public ColumnInfo      gotoTextNearPlaceSmsColumn       = new ColumnInfo("GotoTextNearPlaceSMS", "TEXT");
        public ColumnInfo      gotoSendNearPlaceSmsMsColumn     = new ColumnInfo("GotoSendNearPlaceSMS_ms", "INTEGER");
        public ColumnInfo      gotoPlaceLabelColumn             = new ColumnInfo("GotoPlaceLabel", "TEXT");
        public ColumnInfo      gotoPlaceAddressColumn           = new ColumnInfo("GotoPlaceAddress", "TEXT");
        public ColumnInfo      gotoPlaceCodeColumn              = new ColumnInfo("GotoPlaceCode", "TEXT");
        public ColumnInfo      gotoPlaceDetailColumn            = new ColumnInfo("GotoPlaceDetail", "TEXT");
        public ColumnInfo      gotoPlaceExtraColumn             = new ColumnInfo("GotoPlaceExtra", "TEXT");
        public ColumnInfo      gotoPlaceTagColumn               = new ColumnInfo("GotoPlaceTag", "TEXT");
        public ColumnInfo      gotoPlaceNoteColumn              = new ColumnInfo("GotoPlaceNote", "TEXT");
        public ColumnInfo      gotoEnableSmsColumn              = new ColumnInfo("GotoEnableSMS", "INTEGER");
        public ColumnInfo      gotoSendStartSmsColumn           = new ColumnInfo("GotoSendStartSMS", "INTEGER");
        public ColumnInfo      gotoTextStartSmsColumn           = new ColumnInfo("GotoTextStartSMS", "TEXT");
        public ColumnInfo      gotoStartSmsMessageColumn        = new ColumnInfo("GotoStartSMSMessage", "TEXT");
        public ColumnInfo      gotoStartSmsTemplateColumn       = new ColumnInfo("GotoStartSMSTemplate", "TEXT");
        public ColumnInfo      gotoStartSmsFormatColumn         = new ColumnInfo("GotoStartSMSFormat", "TEXT");
        public ColumnInfo      gotoStartSmsRefColumn            = new ColumnInfo("GotoStartSMSRef", "INTEGER");
        public ColumnInfo      gotoSendStartSmsMsColumn         = new ColumnInfo("GotoSendStartSMS_ms", "INTEGER");
        public ColumnInfo      gotoSendNearPlaceSmsColumn       = new ColumnInfo("GotoSendNearPlaceSMS", "INTEGER");
        public ColumnInfo      gotoNearPlaceSmsMessageColumn    = new ColumnInfo("GotoNearPlaceSMSMessage", "TEXT");
        public ColumnInfo      gotoNearPlaceSmsTemplateColumn   = new ColumnInfo("GotoNearPlaceSMSTemplate", "TEXT");
        public ColumnInfo      gotoNearPlaceSmsFormatColumn     = new ColumnInfo("GotoNearPlaceSMSFormat", "TEXT");
        public ColumnInfo      gotoNearPlaceSmsRefColumn        = new ColumnInfo("GotoNearPlaceSMSRef", "INTEGER");
        public ColumnInfo      gotoSendEndSmsColumn             = new ColumnInfo("GotoSendEndSMS", "INTEGER");
        public ColumnInfo      gotoTextEndSmsColumn             = new ColumnInfo("GotoTextEndSMS", "TEXT");
        public ColumnInfo      gotoEndSmsMessageColumn          = new ColumnInfo("GotoEndSMSMessage", "TEXT");
        public ColumnInfo      gotoEndSmsFormatColumn           = new ColumnInfo("GotoEndSMSFormat", "TEXT");
        public ColumnInfo      gotoSendEndSmsMsColumn           = new ColumnInfo("GotoSendEndSMS_ms", "INTEGER");
        public ColumnInfo      gotoLateArriveColumn             = new ColumnInfo("GotoLateArrive", "INTEGER");
        public ColumnInfo      gotoLateArriveMinutesColumn      = new ColumnInfo("GotoLateArriveMinutes", "INTEGER");
        public ColumnInfo      gotoLateArriveDelaySecColumn     = new ColumnInfo("GotoLateArriveDelaySec", "INTEGER");
        public ColumnInfo      gotoTextLateArriveSmsColumn      = new ColumnInfo("GotoTextLateArriveSMS", "TEXT");
        public ColumnInfo      gotoLateArriveSmsMessageColumn   = new ColumnInfo("GotoLateArriveSMSMessage", "TEXT");
        public ColumnInfo      gotoLateArriveSmsTemplateColumn  = new ColumnInfo("GotoLateArriveSMSTemplate", "TEXT");
        public ColumnInfo      gotoLateArriveSmsFormatColumn    = new ColumnInfo("GotoLateArriveSMSFormat", "TEXT");
        public ColumnInfo      gotoSendLateArriveSmsMsColumn    = new ColumnInfo("GotoSendLateArriveSMS_ms", "INTEGER");
        public ColumnInfo      gotoLateArriveSmsRefColumn       = new ColumnInfo("GotoLateArriveSMSRef", "INTEGER");
        public ColumnInfo      gotoNameForSmsColumn             = new ColumnInfo("GotoNameForSMS", "TEXT");
        public ColumnInfo      gotoFreeTextColumn               = new ColumnInfo("GotoFreeText", "TEXT");
        public ColumnInfo      gotoFreeTextPlaceColumn          = new ColumnInfo("GotoFreeTextPlace", "TEXT");
        public ColumnInfo      gotoArriveSmsTemplateColumn      = new ColumnInfo("GotoArriveSMSTemplate", "TEXT");
        public ColumnInfo      gotoFinishSmsTemplateColumn      = new ColumnInfo("GotoFinishSMSTemplate", "TEXT");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");
        public ColumnInfo      groupRowIdColumn                 = new ColumnInfo("GroupRowID", "INTEGER");
        public ColumnInfo      mapHomePlaceIdColumn             = new ColumnInfo("MapHomePlaceID", "INTEGER");
        public ColumnInfo      journeyIdColumn                  = new ColumnInfo("JourneyID", "INTEGER");

        /**
         * One group's local settings. Many fields are names for one column; for example
         * gotoEtaMillis, etaMs, gotoEtaMs and selectedEtaMs all map to GotoETA_ms. Unlike the
         * other tables, a write stores whichever alias was changed since the read, because
         * rowFromCursor keeps the read values on the row and toContentValues compares against them
         * through changedValue.
         */
        public class GroupRegisterLocalRow extends RowBase {
            public Long            gotoEtaMillis;
            public String          gotoPlaceName;
            public Long            regGroupId;
            public Long            gotoPlaceId;
            public Long            gotoNearPlaceMeters;
            public String          gotoPhoneNumberForSms;
            public String          gotoTextNearPlaceSms;
            public Long            gotoSendNearPlaceSmsMs;
            public Long            placeId;
            public String          placeLabel;
            public String          gotoPlaceLabel;
            public String          placeName;
            public String          placeAddress;
            public String          gotoPlaceAddress;
            public String          placeCode;
            public String          placeDetail;
            public String          placeExtra;
            public String          gotoPlaceTag;
            public String          gotoPlaceNote;
            public Long            etaMs;
            public Long            gotoEtaMs;
            public Long            selectedEtaMs;
            public Long            smsEnabled;
            public Long            startSmsEnabled;
            public String          startSmsText;
            public String          startSmsTemplateText;
            public String          startSmsMessage;
            public String          startSmsTemplate;
            public String          startSmsFormat;
            public String          startSmsFreeTextFormat;
            public Long            startSmsRef;
            public Long            startSmsSentMs;
            public Long            startSmsSentAt;
            public Long            nearPlaceSmsEnabled;
            public String          nearPlaceSmsText;
            public String          nearPlaceSmsTemplateText;
            public String          nearPlaceSmsMessage;
            public String          nearPlaceSmsTemplate;
            public String          nearPlaceSmsFormat;
            public Long            nearPlaceSmsRef;
            public Long            nearPlaceSentMs;
            public Long            nearPlaceSmsSentAt;
            public Long            nearDistanceM;
            public Long            nearPlaceDistanceM;
            public Long            endSmsEnabled;
            public String          endSmsText;
            public String          endSmsMessage;
            public String          endSmsFormat;
            public String          endSmsFreeTextFormat;
            public Long            endSmsSentMs;
            public Long            endSmsSentAt;
            public Long            lateArriveEnabled;
            public Long            sendLateArrive;
            public Long            lateAlertsEnabled;
            public Long            sendLateAlerts;
            public Long            lateArriveMinutes;
            public Long            lateDelayMinutes;
            public Long            lateArriveDelaySec;
            public String          lateArriveSmsText;
            public String          lateAlertText;
            public String          lateArriveMessage;
            public String          lateArriveTemplate;
            public String          lateAlertTemplate;
            public String          lateArriveSmsFormat;
            public Long            lateArriveSentMs;
            public Long            lateArriveSmsSentAt;
            public Long            lateRef;
            public String          smsRecipientName;
            public String          smsName;
            public String          smsRecipientNumber;
            public String          smsPhone;
            public String          smsRecipientPhone;
            public String          freeText;
            public String          freeTextPlace;
            public String          nextPlaceText;
            public String          arriveSmsTemplate;
            public String          arrivedSmsTemplate;
            public String          arrivedTemplate;
            public String          finishSmsTemplate;
            public String          finishTemplate;
            public Long            lastUpdate;
            public Long            groupRowId;
            public Long            gotoEnableSms;
            public Long            gotoSendNearPlaceSms;
            public Long            mapHomePlaceId;
            public Long            journeyId;

            public GroupRegisterLocalRow() {
            }
        }

        /**
         * Fills every alias of each column from the same stored value, then records the row's own
         * values in readValues as the baseline for a later write.
         */
        public GroupRegisterLocalRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            GroupRegisterLocalRow result = null;
            try {
                result = new GroupRegisterLocalRow();
                result.rowId = readLong(idColumn, rs);
                result.gotoEtaMillis = readLong(gotoEtaMsColumn, rs);
                result.gotoPlaceName = readString(gotoPlaceLabelColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.gotoPlaceId = readLong(gotoPlaceIdColumn, rs);
                result.gotoNearPlaceMeters = readLong(gotoNearPlaceMetersColumn, rs);
                result.gotoPhoneNumberForSms = readString(gotoPhoneNumberForSmsColumn, rs);
                result.gotoTextNearPlaceSms = readString(gotoTextNearPlaceSmsColumn, rs);
                result.gotoSendNearPlaceSmsMs = readLong(gotoSendNearPlaceSmsMsColumn, rs);
                result.placeId = readLong(gotoPlaceIdColumn, rs);
                result.placeLabel = readString(gotoPlaceLabelColumn, rs);
                result.gotoPlaceLabel = readString(gotoPlaceLabelColumn, rs);
                result.placeName = readString(gotoPlaceNameColumn, rs);
                result.placeAddress = readString(gotoPlaceAddressColumn, rs);
                result.gotoPlaceAddress = readString(gotoPlaceAddressColumn, rs);
                result.placeCode = readString(gotoPlaceCodeColumn, rs);
                result.placeDetail = readString(gotoPlaceDetailColumn, rs);
                result.placeExtra = readString(gotoPlaceExtraColumn, rs);
                result.gotoPlaceTag = readString(gotoPlaceTagColumn, rs);
                result.gotoPlaceNote = readString(gotoPlaceNoteColumn, rs);
                result.etaMs = readLong(gotoEtaMsColumn, rs);
                result.gotoEtaMs = readLong(gotoEtaMsColumn, rs);
                result.selectedEtaMs = readLong(gotoEtaMsColumn, rs);
                result.smsEnabled = readLong(gotoEnableSmsColumn, rs);
                result.startSmsEnabled = readLong(gotoSendStartSmsColumn, rs);
                result.startSmsText = readString(gotoTextStartSmsColumn, rs);
                result.startSmsTemplateText = readString(gotoTextStartSmsColumn, rs);
                result.startSmsMessage = readString(gotoStartSmsMessageColumn, rs);
                result.startSmsTemplate = readString(gotoStartSmsTemplateColumn, rs);
                result.startSmsFormat = readString(gotoStartSmsFormatColumn, rs);
                result.startSmsFreeTextFormat = readString(gotoStartSmsFormatColumn, rs);
                result.startSmsRef = readLong(gotoStartSmsRefColumn, rs);
                result.startSmsSentMs = readLong(gotoSendStartSmsMsColumn, rs);
                result.startSmsSentAt = readLong(gotoSendStartSmsMsColumn, rs);
                result.nearPlaceSmsEnabled = readLong(gotoSendNearPlaceSmsColumn, rs);
                result.nearPlaceSmsText = readString(gotoTextNearPlaceSmsColumn, rs);
                result.nearPlaceSmsTemplateText = readString(gotoTextNearPlaceSmsColumn, rs);
                result.nearPlaceSmsMessage = readString(gotoNearPlaceSmsMessageColumn, rs);
                result.nearPlaceSmsTemplate = readString(gotoNearPlaceSmsTemplateColumn, rs);
                result.nearPlaceSmsFormat = readString(gotoNearPlaceSmsFormatColumn, rs);
                result.nearPlaceSmsRef = readLong(gotoNearPlaceSmsRefColumn, rs);
                result.nearPlaceSentMs = readLong(gotoSendNearPlaceSmsMsColumn, rs);
                result.nearPlaceSmsSentAt = readLong(gotoSendNearPlaceSmsMsColumn, rs);
                result.nearDistanceM = readLong(gotoNearPlaceMetersColumn, rs);
                result.nearPlaceDistanceM = readLong(gotoNearPlaceMetersColumn, rs);
                result.endSmsEnabled = readLong(gotoSendEndSmsColumn, rs);
                result.endSmsText = readString(gotoTextEndSmsColumn, rs);
                result.endSmsMessage = readString(gotoEndSmsMessageColumn, rs);
                result.endSmsFormat = readString(gotoEndSmsFormatColumn, rs);
                result.endSmsFreeTextFormat = readString(gotoEndSmsFormatColumn, rs);
                result.endSmsSentMs = readLong(gotoSendEndSmsMsColumn, rs);
                result.endSmsSentAt = readLong(gotoSendEndSmsMsColumn, rs);
                result.lateArriveEnabled = readLong(gotoLateArriveColumn, rs);
                result.sendLateArrive = readLong(gotoLateArriveColumn, rs);
                result.lateAlertsEnabled = readLong(gotoLateArriveColumn, rs);
                result.sendLateAlerts = readLong(gotoLateArriveColumn, rs);
                result.lateArriveMinutes = readLong(gotoLateArriveMinutesColumn, rs);
                result.lateDelayMinutes = readLong(gotoLateArriveMinutesColumn, rs);
                result.lateArriveDelaySec = readLong(gotoLateArriveDelaySecColumn, rs);
                result.lateArriveSmsText = readString(gotoTextLateArriveSmsColumn, rs);
                result.lateAlertText = readString(gotoTextLateArriveSmsColumn, rs);
                result.lateArriveMessage = readString(gotoLateArriveSmsMessageColumn, rs);
                result.lateArriveTemplate = readString(gotoLateArriveSmsTemplateColumn, rs);
                result.lateAlertTemplate = readString(gotoLateArriveSmsTemplateColumn, rs);
                result.lateArriveSmsFormat = readString(gotoLateArriveSmsFormatColumn, rs);
                result.lateArriveSentMs = readLong(gotoSendLateArriveSmsMsColumn, rs);
                result.lateArriveSmsSentAt = readLong(gotoSendLateArriveSmsMsColumn, rs);
                result.lateRef = readLong(gotoLateArriveSmsRefColumn, rs);
                result.smsRecipientName = readString(gotoNameForSmsColumn, rs);
                result.smsName = readString(gotoNameForSmsColumn, rs);
                result.smsRecipientNumber = readString(gotoPhoneNumberForSmsColumn, rs);
                result.smsPhone = readString(gotoPhoneNumberForSmsColumn, rs);
                result.smsRecipientPhone = readString(gotoPhoneNumberForSmsColumn, rs);
                result.freeText = readString(gotoFreeTextColumn, rs);
                result.freeTextPlace = readString(gotoFreeTextPlaceColumn, rs);
                result.nextPlaceText = readString(gotoFreeTextPlaceColumn, rs);
                result.arriveSmsTemplate = readString(gotoArriveSmsTemplateColumn, rs);
                result.arrivedSmsTemplate = readString(gotoArriveSmsTemplateColumn, rs);
                result.arrivedTemplate = readString(gotoArriveSmsTemplateColumn, rs);
                result.finishSmsTemplate = readString(gotoFinishSmsTemplateColumn, rs);
                result.finishTemplate = readString(gotoFinishSmsTemplateColumn, rs);
                result.lastUpdate = readLong(lastUpdateMsColumn, rs);
                result.groupRowId = readLong(groupRowIdColumn, rs);
                result.gotoEnableSms = readLong(gotoEnableSmsColumn, rs);
                result.gotoSendNearPlaceSms = readLong(gotoSendNearPlaceSmsColumn, rs);
                result.mapHomePlaceId = readLong(mapHomePlaceIdColumn, rs);
                result.journeyId = readLong(journeyIdColumn, rs);
                // Computed while result.readValues is still null, so toContentValues runs with no
                // comparison, and each column takes the value just read. These values are the
                // baseline a later write compares against. If a read fails earlier in the try,
                // this line is skipped and the row has no baseline, so its writes fall back to
                // first-set.
                result.readValues = toContentValues(result);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Points the table's readValues at the row's baseline for the length of this call, so each
         * putLong and putString can tell a changed alias from an unchanged one. A row that was
         * never read has no baseline and falls back to first-set. readValues and fieldValues live
         * on the table object, so two of these calls on this table from different threads must not
         * overlap.
         */
        public ContentValues toContentValues(GroupRegisterLocalRow row) {
            ContentValues values = new ContentValues();
            readValues = row.readValues;
            // Example: GotoETA_ms read as 1000. A dialog sets selectedEtaMs to 2000 and leaves the
            // other three at 1000. firstLong returns 1000, but changedValue finds 2000 different
            // from the stored text and stores 2000.
            putLong(values, gotoEtaMsColumn.columnName, firstLong(row.gotoEtaMillis, row.etaMs, row.gotoEtaMs, row.selectedEtaMs));
            // GotoPlaceName takes only placeName. The field named gotoPlaceName is one of the
            // label aliases written below.
            putString(values, gotoPlaceNameColumn.columnName, row.placeName);
            putLong(values, regGroupIdColumn.columnName, row.regGroupId);
            putLong(values, gotoPlaceIdColumn.columnName, firstLong(row.gotoPlaceId, row.placeId));
            putLong(values, gotoNearPlaceMetersColumn.columnName, firstLong(row.gotoNearPlaceMeters, row.nearDistanceM, row.nearPlaceDistanceM));
            putString(values, gotoPhoneNumberForSmsColumn.columnName, firstString(row.gotoPhoneNumberForSms, row.smsRecipientNumber, row.smsPhone, row.smsRecipientPhone));
            putString(values, gotoTextNearPlaceSmsColumn.columnName, firstString(row.gotoTextNearPlaceSms, row.nearPlaceSmsText, row.nearPlaceSmsTemplateText));
            putLong(values, gotoSendNearPlaceSmsMsColumn.columnName, firstLong(row.gotoSendNearPlaceSmsMs, row.nearPlaceSentMs, row.nearPlaceSmsSentAt));
            // The label's aliases include gotoPlaceName, which rowFromCursor also reads from
            // GotoPlaceLabel, so all three agree after a read.
            putString(values, gotoPlaceLabelColumn.columnName, firstString(row.placeLabel, row.gotoPlaceLabel, row.gotoPlaceName));
            putString(values, gotoPlaceAddressColumn.columnName, firstString(row.placeAddress, row.gotoPlaceAddress));
            putString(values, gotoPlaceCodeColumn.columnName, row.placeCode);
            putString(values, gotoPlaceDetailColumn.columnName, row.placeDetail);
            putString(values, gotoPlaceExtraColumn.columnName, row.placeExtra);
            putString(values, gotoPlaceTagColumn.columnName, row.gotoPlaceTag);
            putString(values, gotoPlaceNoteColumn.columnName, row.gotoPlaceNote);
            putLong(values, gotoEnableSmsColumn.columnName, firstLong(row.smsEnabled, row.gotoEnableSms));
            putLong(values, gotoSendStartSmsColumn.columnName, row.startSmsEnabled);
            putString(values, gotoTextStartSmsColumn.columnName, firstString(row.startSmsText, row.startSmsTemplateText));
            putString(values, gotoStartSmsMessageColumn.columnName, row.startSmsMessage);
            putString(values, gotoStartSmsTemplateColumn.columnName, row.startSmsTemplate);
            putString(values, gotoStartSmsFormatColumn.columnName, firstString(row.startSmsFormat, row.startSmsFreeTextFormat));
            putLong(values, gotoStartSmsRefColumn.columnName, row.startSmsRef);
            putLong(values, gotoSendStartSmsMsColumn.columnName, firstLong(row.startSmsSentMs, row.startSmsSentAt));
            putLong(values, gotoSendNearPlaceSmsColumn.columnName, firstLong(row.nearPlaceSmsEnabled, row.gotoSendNearPlaceSms));
            putString(values, gotoNearPlaceSmsMessageColumn.columnName, row.nearPlaceSmsMessage);
            putString(values, gotoNearPlaceSmsTemplateColumn.columnName, row.nearPlaceSmsTemplate);
            putString(values, gotoNearPlaceSmsFormatColumn.columnName, row.nearPlaceSmsFormat);
            putLong(values, gotoNearPlaceSmsRefColumn.columnName, row.nearPlaceSmsRef);
            putLong(values, gotoSendEndSmsColumn.columnName, row.endSmsEnabled);
            putString(values, gotoTextEndSmsColumn.columnName, row.endSmsText);
            putString(values, gotoEndSmsMessageColumn.columnName, row.endSmsMessage);
            putString(values, gotoEndSmsFormatColumn.columnName, firstString(row.endSmsFormat, row.endSmsFreeTextFormat));
            putLong(values, gotoSendEndSmsMsColumn.columnName, firstLong(row.endSmsSentMs, row.endSmsSentAt));
            putLong(values, gotoLateArriveColumn.columnName, firstLong(row.lateArriveEnabled, row.sendLateArrive, row.lateAlertsEnabled, row.sendLateAlerts));
            putLong(values, gotoLateArriveMinutesColumn.columnName, firstLong(row.lateArriveMinutes, row.lateDelayMinutes));
            putLong(values, gotoLateArriveDelaySecColumn.columnName, row.lateArriveDelaySec);
            putString(values, gotoTextLateArriveSmsColumn.columnName, firstString(row.lateArriveSmsText, row.lateAlertText));
            putString(values, gotoLateArriveSmsMessageColumn.columnName, row.lateArriveMessage);
            putString(values, gotoLateArriveSmsTemplateColumn.columnName, firstString(row.lateArriveTemplate, row.lateAlertTemplate));
            putString(values, gotoLateArriveSmsFormatColumn.columnName, row.lateArriveSmsFormat);
            putLong(values, gotoSendLateArriveSmsMsColumn.columnName, firstLong(row.lateArriveSentMs, row.lateArriveSmsSentAt));
            putLong(values, gotoLateArriveSmsRefColumn.columnName, row.lateRef);
            putString(values, gotoNameForSmsColumn.columnName, firstString(row.smsRecipientName, row.smsName));
            putString(values, gotoFreeTextColumn.columnName, row.freeText);
            putString(values, gotoFreeTextPlaceColumn.columnName, firstString(row.freeTextPlace, row.nextPlaceText));
            putString(values, gotoArriveSmsTemplateColumn.columnName, firstString(row.arriveSmsTemplate, row.arrivedSmsTemplate, row.arrivedTemplate));
            putString(values, gotoFinishSmsTemplateColumn.columnName, firstString(row.finishSmsTemplate, row.finishTemplate));
            putLong(values, lastUpdateMsColumn.columnName, row.lastUpdate);
            putLong(values, groupRowIdColumn.columnName, row.groupRowId);
            putLong(values, mapHomePlaceIdColumn.columnName, row.mapHomePlaceId);
            putLong(values, journeyIdColumn.columnName, row.journeyId);
            // Cleared so that puts made outside this method, such as setMapHomePlaceId's, see no
            // baseline and store their value as given.
            readValues = null;
            return values;
        }

        /**
         * Adds the local row of a group: its ids, no journey, its switches off. Returns the new rowid, or -1.
         */
        public Long insertLocalRow(Long regGroupId, Long groupRowId) {
            // A new row has no baseline, so every column takes its first non-null alias.
            GroupRegisterLocalRow row = new GroupRegisterLocalRow();
            row.regGroupId = regGroupId;
            row.groupRowId = groupRowId;
            // the goto and journey dialogs read these switches as numbers: a new row has them off
            row.sendLateArrive = row.smsEnabled = row.startSmsEnabled = row.nearPlaceSmsEnabled = row.endSmsEnabled = row.journeyId = 0L;
            // and as text: no SMS recipient yet
            row.smsPhone = "";
            // and the journey dialog's own defaults: late after 60 minutes, near within 1000 m
            row.lateDelayMinutes = 60L;
            // GotoNearPlaceMeters takes firstLong(gotoNearPlaceMeters, nearDistanceM,
            // nearPlaceDistanceM), so 1000 is stored. In the same way GotoLateArriveMinutes gets
            // 60 through lateDelayMinutes, GotoLateArrive gets 0 through sendLateArrive, and
            // GotoPhoneNumberForSMS gets the empty text through smsPhone.
            row.nearDistanceM = 1000L;
            // insertValues, not insertRow, so the rowid is returned to the caller but not kept on
            // the row object, which lives only in this call.
            Long result = insertValues(toContentValues(row));
            // Logged whether or not the insert succeeded; a failed insert shows a RowID of -1.
            logger.log(String.format(app.locale, "%s.%s.Insert: RegGroupID=%d (RowID=%d)", "Lev_Sqlite", tag, regGroupId, result));
            return result;
        }

        /**
         * Writes the row back by its _id. True only when a row was changed.
         */
        public boolean update(GroupRegisterLocalRow row) {
            // updateRow matches by _id. A row from rowFromCursor has one; a row built by hand
            // needs rowId set first, or nothing changes.
            return updateRow(row, toContentValues(row));
        }

        public boolean publish(GroupRegisterLocalRow row) { return update(row); }

        /**
         * Writes one column for every row of the group without reading the row first. Any
         * exception is logged and reported as false.
         */
        public boolean setMapHomePlaceId(Long regGroupId, Long mapHomePlaceId) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.SetMapHomePlaceID: ", "Lev_Sqlite", tag);
            try {
                ContentValues values = new ContentValues();
                // readValues is null outside toContentValues, so the id is stored as given, and a
                // null id clears the home place.
                putLong(values, mapHomePlaceIdColumn.columnName, mapHomePlaceId);
                result = db.update(tableName, values, regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupId)}) > 0;
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }
    }


    /**
     * L2GroupPlaces: the places of all my groups, copied from the server.
     */
    public class GroupPlacesTable extends TableBase {
        {
            tableName = "L2GroupPlaces";
        }

        public String tag = "GroupPlacesTableClass";

        /**
         * The newest LastUpdate_ms of the stored places, as of the last reload.
         */
        public long lastUpdateMs = 0L;

        /**
         * Replaced, not refilled, by reload. A list handed out earlier keeps the old rows.
         */
        public List<PlaceRow> cachedPlaces = new ArrayList<>();

        /**
         * When a place was last written here (insert or update), 0 before the first write.
         */
        public long lastChangeMillis = 0L;

        /**
         * As in every table, declaration order is the column order. Latitude, Longitude and the
         * three radius columns declared REAL are read through readDouble and written through
         * putDouble.
         */
        public ColumnInfo      placeIdColumn                    = new ColumnInfo("PlaceID", "INTEGER");
        public ColumnInfo      placeLabelColumn                 = new ColumnInfo("PlaceLabel", "TEXT");
        public ColumnInfo      placeNameColumn                  = new ColumnInfo("PlaceName", "TEXT");
        public ColumnInfo      iconNameColumn                   = new ColumnInfo("IconName", "TEXT");
        public ColumnInfo      iconIndexColumn                  = new ColumnInfo("IconIndex", "INTEGER");
        public ColumnInfo      latitudeColumn                   = new ColumnInfo("Latitude", "REAL");
        public ColumnInfo      longitudeColumn                  = new ColumnInfo("Longitude", "REAL");
        public ColumnInfo      placeAddressColumn               = new ColumnInfo("PlaceAddress", "TEXT");
        public ColumnInfo      placeExtraColumn                 = new ColumnInfo("PlaceExtra", "TEXT");
        public ColumnInfo      placeCodeColumn                  = new ColumnInfo("PlaceCode", "TEXT");
        public ColumnInfo      placeNoteColumn                  = new ColumnInfo("PlaceNote", "TEXT");
        public ColumnInfo      placeTagColumn                   = new ColumnInfo("PlaceTag", "TEXT");
        public ColumnInfo      colourIndexColumn                = new ColumnInfo("ColourIndex", "INTEGER");
        public ColumnInfo      displayTextColumn                = new ColumnInfo("DisplayText", "TEXT");
        public ColumnInfo      extraTextColumn                  = new ColumnInfo("ExtraText", "TEXT");
        public ColumnInfo      inStatusColumn                   = new ColumnInfo("InStatus", "INTEGER");
        public ColumnInfo      inTimestampMsColumn              = new ColumnInfo("InTimestamp_ms", "INTEGER");
        public ColumnInfo      outTimestampMsColumn             = new ColumnInfo("OutTimestamp_ms", "INTEGER");
        public ColumnInfo      innerRadiusColumn                = new ColumnInfo("InnerRadius", "INTEGER");
        public ColumnInfo      outerRadiusColumn                = new ColumnInfo("OuterRadius", "INTEGER");
        public ColumnInfo      placeTypeColumn                  = new ColumnInfo("PlaceType", "TEXT");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      wifiSsidColumn                   = new ColumnInfo("WifiSsid", "TEXT");
        public ColumnInfo      midRadiusColumn                  = new ColumnInfo("MidRadius", "REAL");
        public ColumnInfo      radiusMinColumn                  = new ColumnInfo("RadiusMin", "REAL");
        public ColumnInfo      radiusMaxColumn                  = new ColumnInfo("RadiusMax", "REAL");
        public ColumnInfo      colourNameColumn                 = new ColumnInfo("ColourName", "TEXT");
        public ColumnInfo      placeDisabledColumn              = new ColumnInfo("PlaceDisabled", "INTEGER");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");

        /**
         * One place. Many fields are names for one column, for example placeId, panelIndex and id
         * for PlaceID, or iconName, icon and iconId for IconName. This table keeps no read
         * baseline, so on a write the first non-null alias wins. The fields marked not stored
         * never reach the database.
         */
        public class PlaceRow extends RowBase {
            public Long            placeId;
            public String          placeLabel;
            public String          placeName;
            public String          iconName;
            public Long            iconIndex;
            public Double          latitude;
            public Double          longitude;
            public String          placeAddress;
            public Long            panelIndex;
            public String          name;
            public String          placeDetail;
            public String          placeExtra;
            public String          placeIconKey;
            public String          address;
            public String          code;
            public String          extra;
            public String          placeNote;
            public String          placeTag;
            public int             rowIndex; // not stored
            public Long            colour;
            public String          iconKey;
            public Long            colourIndex;
            public String          icon;
            public int             index; // not stored
            public String          iconId;
            public int             rowNumber; // not stored
            public String          contactName;
            public String          contactPhone;
            public Long            id;
            public String          displayText;
            public String          extraText;
            public Double          distanceKm; // not stored
            public long            eventKind; // not stored
            public Long            inOutStatus;
            public Long            inTime;
            public Long            outTime;
            public Long            innerRadius;
            public Long            outerRadius;
            public Long            radiusMeters;
            public String          placeType;
            public String          label;
            public Long            groupId;
            public String          type;
            public String          placeTypeSaved; // not stored
            public String          wifiSsid;
            public String          wifiSsidSaved; // not stored
            public Double          midRadius;
            public Double          radiusMin;
            public Double          radiusMax;
            public String          colourName;
            public Long            regGroupId;
            public Long            placeDisabled;
            public Long            inStatus;
            public Long            inTimestampMs;
            public Long            outTimestampMs;
            public Long            lastUpdateMs;

            public PlaceRow() {
            }

            /**
             * A field-by-field copy, rowId included, so the copy updates the same row.
             */
            @Override
            public PlaceRow clone() {
                // Every field is a primitive or an immutable value (Long, Double, String), so the
                // copy shares nothing that can change under the original. readValues is not
                // copied.
                PlaceRow result = new PlaceRow();
                result.rowId = rowId;
                result.placeId = placeId;
                result.placeLabel = placeLabel;
                result.placeName = placeName;
                result.iconName = iconName;
                result.iconIndex = iconIndex;
                result.latitude = latitude;
                result.longitude = longitude;
                result.placeAddress = placeAddress;
                result.panelIndex = panelIndex;
                result.name = name;
                result.placeDetail = placeDetail;
                result.placeExtra = placeExtra;
                result.placeIconKey = placeIconKey;
                result.address = address;
                result.code = code;
                result.extra = extra;
                result.placeNote = placeNote;
                result.placeTag = placeTag;
                result.rowIndex = rowIndex;
                result.colour = colour;
                result.iconKey = iconKey;
                result.colourIndex = colourIndex;
                result.icon = icon;
                result.index = index;
                result.iconId = iconId;
                result.rowNumber = rowNumber;
                result.contactName = contactName;
                result.contactPhone = contactPhone;
                result.id = id;
                result.displayText = displayText;
                result.extraText = extraText;
                result.distanceKm = distanceKm;
                result.eventKind = eventKind;
                result.inOutStatus = inOutStatus;
                result.inTime = inTime;
                result.outTime = outTime;
                result.innerRadius = innerRadius;
                result.outerRadius = outerRadius;
                result.radiusMeters = radiusMeters;
                result.placeType = placeType;
                result.label = label;
                result.groupId = groupId;
                result.type = type;
                result.placeTypeSaved = placeTypeSaved;
                result.wifiSsid = wifiSsid;
                result.wifiSsidSaved = wifiSsidSaved;
                result.midRadius = midRadius;
                result.radiusMin = radiusMin;
                result.radiusMax = radiusMax;
                result.colourName = colourName;
                result.regGroupId = regGroupId;
                result.placeDisabled = placeDisabled;
                result.inStatus = inStatus;
                result.inTimestampMs = inTimestampMs;
                result.outTimestampMs = outTimestampMs;
                result.lastUpdateMs = lastUpdateMs;
                return result;
            }

            /**
             * Fills this row from the current row of the server's group places.
             */
            public void readRow(PlaceCursor columns, DataTable table) {
                // rowId is cleared because the values come from the server. insertPlace_FromDb
                // then sets it from the insert.
                rowId = null;
                placeId = serverLong(table, columns.placeIdIndex);
                panelIndex = serverLong(table, columns.placeIdIndex);
                id = serverLong(table, columns.placeIdIndex);
                placeLabel = serverString(table, columns.placeLabelIndex);
                label = serverString(table, columns.placeLabelIndex);
                placeName = serverString(table, columns.placeNameIndex);
                name = serverString(table, columns.placeNameIndex);
                iconName = serverString(table, columns.iconNameIndex);
                icon = serverString(table, columns.iconNameIndex);
                iconId = serverString(table, columns.iconNameIndex);
                iconIndex = serverLong(table, columns.iconIndexIndex);
                latitude = serverDouble(table, columns.latitudeIndex);
                longitude = serverDouble(table, columns.longitudeIndex);
                placeAddress = serverString(table, columns.placeAddressIndex);
                address = serverString(table, columns.placeAddressIndex);
                placeDetail = serverString(table, columns.placeDetailIndex);
                placeExtra = serverString(table, columns.placeExtraIndex);
                extra = serverString(table, columns.placeExtraIndex);
                // placeIconKey and iconKey, like placeDetail above and radiusMeters below, come
                // from server columns that toContentValues never writes, so their values live only
                // on this object.
                placeIconKey = serverString(table, columns.iconKeyIndex);
                iconKey = serverString(table, columns.iconKeyIndex);
                code = serverString(table, columns.placeCodeIndex);
                placeNote = serverString(table, columns.placeNoteIndex);
                // contactName and contactPhone share PlaceNote and PlaceTag with placeNote and
                // placeTag. On a write, placeNote and placeTag come first.
                contactName = serverString(table, columns.placeNoteIndex);
                placeTag = serverString(table, columns.placeTagIndex);
                contactPhone = serverString(table, columns.placeTagIndex);
                colour = serverLong(table, columns.colourIndexIndex);
                colourIndex = serverLong(table, columns.colourIndexIndex);
                displayText = serverString(table, columns.displayTextIndex);
                extraText = serverString(table, columns.extraTextIndex);
                inOutStatus = serverLong(table, columns.inStatusIndex);
                inStatus = serverLong(table, columns.inStatusIndex);
                inTime = serverLong(table, columns.inTimestampMsIndex);
                inTimestampMs = serverLong(table, columns.inTimestampMsIndex);
                outTime = serverLong(table, columns.outTimestampMsIndex);
                outTimestampMs = serverLong(table, columns.outTimestampMsIndex);
                innerRadius = serverLong(table, columns.innerRadiusIndex);
                outerRadius = serverLong(table, columns.outerRadiusIndex);
                radiusMeters = serverLong(table, columns.radiusMetersIndex);
                placeType = serverString(table, columns.placeTypeIndex);
                type = serverString(table, columns.placeTypeIndex);
                groupId = serverLong(table, columns.regGroupIdIndex);
                regGroupId = serverLong(table, columns.regGroupIdIndex);
                wifiSsid = serverString(table, columns.wifiSsidIndex);
                midRadius = serverDouble(table, columns.midRadiusIndex);
                radiusMin = serverDouble(table, columns.radiusMinIndex);
                radiusMax = serverDouble(table, columns.radiusMaxIndex);
                colourName = serverString(table, columns.colourNameIndex);
                placeDisabled = serverLong(table, columns.placeDisabledIndex);
                lastUpdateMs = serverLong(table, columns.lastUpdateMsIndex);
            }
        }

        /**
         * The index of each stored column in the server's group places.
         */
        public class PlaceCursor {
            public int placeIdIndex;
            public int placeLabelIndex;
            public int placeNameIndex;
            public int iconNameIndex;
            public int iconIndexIndex;
            public int latitudeIndex;
            public int longitudeIndex;
            public int placeAddressIndex;
            public int placeDetailIndex;
            public int placeExtraIndex;
            public int iconKeyIndex;
            public int placeCodeIndex;
            public int placeNoteIndex;
            public int placeTagIndex;
            public int colourIndexIndex;
            public int displayTextIndex;
            public int extraTextIndex;
            public int inStatusIndex;
            public int inTimestampMsIndex;
            public int outTimestampMsIndex;
            public int innerRadiusIndex;
            public int outerRadiusIndex;
            public int radiusMetersIndex;
            public int placeTypeIndex;
            public int regGroupIdIndex;
            public int wifiSsidIndex;
            public int midRadiusIndex;
            public int radiusMinIndex;
            public int radiusMaxIndex;
            public int colourNameIndex;
            public int placeDisabledIndex;
            public int lastUpdateMsIndex;

            /**
             * Resolves every name once per server table. PlaceDetail, IconKey and RadiusMeters are
             * looked up although no stored column has those names, because readRow keeps them on
             * the row.
             */
            public PlaceCursor(DataTable table) {
                placeIdIndex = table.indexOfColumn("PlaceID");
                placeLabelIndex = table.indexOfColumn("PlaceLabel");
                placeNameIndex = table.indexOfColumn("PlaceName");
                iconNameIndex = table.indexOfColumn("IconName");
                iconIndexIndex = table.indexOfColumn("IconIndex");
                latitudeIndex = table.indexOfColumn("Latitude");
                longitudeIndex = table.indexOfColumn("Longitude");
                placeAddressIndex = table.indexOfColumn("PlaceAddress");
                placeDetailIndex = table.indexOfColumn("PlaceDetail");
                placeExtraIndex = table.indexOfColumn("PlaceExtra");
                iconKeyIndex = table.indexOfColumn("IconKey");
                placeCodeIndex = table.indexOfColumn("PlaceCode");
                placeNoteIndex = table.indexOfColumn("PlaceNote");
                placeTagIndex = table.indexOfColumn("PlaceTag");
                colourIndexIndex = table.indexOfColumn("ColourIndex");
                displayTextIndex = table.indexOfColumn("DisplayText");
                extraTextIndex = table.indexOfColumn("ExtraText");
                inStatusIndex = table.indexOfColumn("InStatus");
                inTimestampMsIndex = table.indexOfColumn("InTimestamp_ms");
                outTimestampMsIndex = table.indexOfColumn("OutTimestamp_ms");
                innerRadiusIndex = table.indexOfColumn("InnerRadius");
                outerRadiusIndex = table.indexOfColumn("OuterRadius");
                radiusMetersIndex = table.indexOfColumn("RadiusMeters");
                placeTypeIndex = table.indexOfColumn("PlaceType");
                regGroupIdIndex = table.indexOfColumn("RegGroupID");
                wifiSsidIndex = table.indexOfColumn("WifiSsid");
                midRadiusIndex = table.indexOfColumn("MidRadius");
                radiusMinIndex = table.indexOfColumn("RadiusMin");
                radiusMaxIndex = table.indexOfColumn("RadiusMax");
                colourNameIndex = table.indexOfColumn("ColourName");
                placeDisabledIndex = table.indexOfColumn("PlaceDisabled");
                lastUpdateMsIndex = table.indexOfColumn("LastUpdate_ms");
            }
        }

        /**
         * Another name for rowFromCursor.
         */
        public PlaceRow readRow(Cursor rs) {
            return rowFromCursor(rs);
        }

        /**
         * Reads the current cursor row into every alias. On an exception the row is returned with
         * the fields read so far.
         */
        public PlaceRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            PlaceRow result = null;
            try {
                result = new PlaceRow();
                result.rowId = readLong(idColumn, rs);
                result.placeId = readLong(placeIdColumn, rs);
                result.placeLabel = readString(placeLabelColumn, rs);
                result.placeName = readString(placeNameColumn, rs);
                result.iconName = readString(iconNameColumn, rs);
                result.iconIndex = readLong(iconIndexColumn, rs);
                // Latitude and Longitude are REAL columns and are read as Double through
                // readDouble.
                result.latitude = readDouble(latitudeColumn, rs);
                result.longitude = readDouble(longitudeColumn, rs);
                result.placeAddress = readString(placeAddressColumn, rs);
                result.panelIndex = readLong(placeIdColumn, rs);
                result.name = readString(placeNameColumn, rs);
                result.placeDetail = readString(placeNameColumn, rs);
                result.placeExtra = readString(placeExtraColumn, rs);
                result.placeIconKey = readString(iconNameColumn, rs);
                result.address = readString(placeAddressColumn, rs);
                result.code = readString(placeCodeColumn, rs);
                result.extra = readString(placeExtraColumn, rs);
                result.placeNote = readString(placeNoteColumn, rs);
                result.placeTag = readString(placeTagColumn, rs);
                result.colour = readLong(colourIndexColumn, rs);
                result.iconKey = readString(iconNameColumn, rs);
                result.colourIndex = readLong(colourIndexColumn, rs);
                result.icon = readString(iconNameColumn, rs);
                result.iconId = readString(iconNameColumn, rs);
                result.contactName = readString(placeNoteColumn, rs);
                result.contactPhone = readString(placeTagColumn, rs);
                result.id = readLong(placeIdColumn, rs);
                result.displayText = readString(displayTextColumn, rs);
                result.extraText = readString(extraTextColumn, rs);
                result.inOutStatus = readLong(inStatusColumn, rs);
                result.inTime = readLong(inTimestampMsColumn, rs);
                result.outTime = readLong(outTimestampMsColumn, rs);
                result.innerRadius = readLong(innerRadiusColumn, rs);
                result.outerRadius = readLong(outerRadiusColumn, rs);
                result.radiusMeters = readLong(midRadiusColumn, rs);
                result.placeType = readString(placeTypeColumn, rs);
                result.label = readString(placeLabelColumn, rs);
                result.groupId = readLong(regGroupIdColumn, rs);
                result.type = readString(placeTypeColumn, rs);
                result.wifiSsid = readString(wifiSsidColumn, rs);
                result.midRadius = readDouble(midRadiusColumn, rs);
                result.radiusMin = readDouble(radiusMinColumn, rs);
                result.radiusMax = readDouble(radiusMaxColumn, rs);
                result.colourName = readString(colourNameColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.placeDisabled = readLong(placeDisabledColumn, rs);
                result.inStatus = readLong(inStatusColumn, rs);
                result.inTimestampMs = readLong(inTimestampMsColumn, rs);
                result.outTimestampMs = readLong(outTimestampMsColumn, rs);
                result.lastUpdateMs = readLong(lastUpdateMsColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * There is no read baseline in this table, so each shared column takes its first non-null
         * alias in the order listed, for example PlaceID from placeId, then panelIndex, then id.
         */
        public ContentValues toContentValues(PlaceRow row) {
            ContentValues values = new ContentValues();
            putLong(values, placeIdColumn.columnName, firstLong(row.placeId, row.panelIndex, row.id));
            putString(values, placeLabelColumn.columnName, firstString(row.placeLabel, row.label));
            putString(values, placeNameColumn.columnName, firstString(row.placeName, row.name));
            putString(values, iconNameColumn.columnName, firstString(row.iconName, row.icon, row.iconId));
            putLong(values, iconIndexColumn.columnName, row.iconIndex);
            // Coordinates and radii go through putDouble, which writes the value given without any
            // alias choice.
            putDouble(values, latitudeColumn.columnName, row.latitude);
            putDouble(values, longitudeColumn.columnName, row.longitude);
            putString(values, placeAddressColumn.columnName, firstString(row.placeAddress, row.address));
            putString(values, placeExtraColumn.columnName, firstString(row.placeExtra, row.extra));
            putString(values, placeCodeColumn.columnName, row.code);
            putString(values, placeNoteColumn.columnName, firstString(row.placeNote, row.contactName));
            putString(values, placeTagColumn.columnName, firstString(row.placeTag, row.contactPhone));
            putLong(values, colourIndexColumn.columnName, firstLong(row.colour, row.colourIndex));
            putString(values, displayTextColumn.columnName, row.displayText);
            putString(values, extraTextColumn.columnName, row.extraText);
            putLong(values, inStatusColumn.columnName, firstLong(row.inOutStatus, row.inStatus));
            putLong(values, inTimestampMsColumn.columnName, firstLong(row.inTime, row.inTimestampMs));
            putLong(values, outTimestampMsColumn.columnName, firstLong(row.outTime, row.outTimestampMs));
            putLong(values, innerRadiusColumn.columnName, row.innerRadius);
            putLong(values, outerRadiusColumn.columnName, row.outerRadius);
            putString(values, placeTypeColumn.columnName, firstString(row.placeType, row.type));
            putLong(values, regGroupIdColumn.columnName, firstLong(row.groupId, row.regGroupId));
            putString(values, wifiSsidColumn.columnName, row.wifiSsid);
            putDouble(values, midRadiusColumn.columnName, row.midRadius);
            putDouble(values, radiusMinColumn.columnName, row.radiusMin);
            putDouble(values, radiusMaxColumn.columnName, row.radiusMax);
            putString(values, colourNameColumn.columnName, row.colourName);
            putLong(values, placeDisabledColumn.columnName, row.placeDisabled);
            putLong(values, lastUpdateMsColumn.columnName, row.lastUpdateMs);
            return values;
        }

        /**
         * Stores a place copied from the server, replacing any stored row with the same PlaceID.
         */
        public Long insertPlace_FromDb(PlaceRow row) {
            // Starts at -1, so a caught exception reports the same value as a failed insert.
            Long result = -1L;
            String thisActionString = String.format(app.locale, "%s.%s.Insert_FromDB: ", "Lev_Sqlite", tag);
            try {
                // Every stored row with this PlaceID is removed first, so a place sent again by
                // the server replaces its old row, under a new _id. A place without PlaceID is
                // simply added.
                if (row.placeId != null) {
                    db.delete(tableName, placeIdColumn.columnName + "=?", new String[]{String.valueOf(row.placeId)});
                }
                result = insertValues(toContentValues(row));
                row.rowId = result > -1 ? result : null;
                // Stamped from logger.nowUtcMillis once the insert call returns.
                lastChangeMillis = logger.nowUtcMillis();
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Writes the row back, matched on PlaceID (or on _id for a place with no PlaceID). True
         * only when a row was changed.
         */
        public boolean updatePlace(PlaceRow row) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.Update: ", "Lev_Sqlite", tag);
            try {
                ContentValues values = toContentValues(row);
                // When PlaceID is set, every stored row with it is matched; otherwise the row's
                // own _id is used. A row with neither changes nothing and returns false.
                if (row.placeId != null) {
                    result = db.update(tableName, values, placeIdColumn.columnName + "=?", new String[]{String.valueOf(row.placeId)}) > 0;
                } else {
                    result = updateValues(values, row.rowId);
                }
                if (result) {
                    // Stamped only when some row changed, so an update that matched nothing leaves
                    // the change time as it was.
                    lastChangeMillis = logger.nowUtcMillis();
                }
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * The sum of the stored PlaceIDs, compared with the server's place checksum.
         */
        public Long checksum() {
            return total(placeIdColumn);
        }

        /**
         * The version of the stored places: the sum of their PlaceIDs, of one group or (null) of
         * all groups.
         */
        public long latestVersion(Long regGroupId) {
            // A null group gives the whole-table checksum. Otherwise the sum is taken over that
            // group's rows only; for example, places 10 and 11 of group 4 give 21.
            if (regGroupId == null) {
                return checksum();
            }
            return DatabaseUtils.longForQuery(db, "SELECT TOTAL(" + placeIdColumn.columnName + ") FROM " + tableName
                    + " WHERE " + regGroupIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupId)});
        }

        /**
         * The newest LastUpdate_ms of the stored places, 0 for none.
         */
        public long latestStamp() {
            // Unlike reload, it does not keep the result in lastUpdateMs.
            return maxOf(lastUpdateMsColumn);
        }

        /**
         * Re-reads the newest update time and the cached enabled places after a sync.
         */
        public void reload() {
            // Refreshes both cached values from the table. A caller that still holds the old
            // cachedPlaces list keeps its old rows.
            lastUpdateMs = maxOf(lastUpdateMsColumn);
            cachedPlaces = loadPlaces();
        }

        /**
         * The enabled places, by label.
         */
        public List<PlaceRow> loadPlaces() {
            List<PlaceRow> result = new ArrayList<>();
            String thisActionString = String.format(app.locale, "%s.%s.LoadPlaces: ", "Lev_Sqlite", tag);
            Cursor rs = null;
            try {
                // PlaceDisabled=0 leaves out rows whose PlaceDisabled is NULL as well as disabled
                // rows, since NULL=0 is not true in SQL.
                rs = query(placeDisabledColumn.columnName + "=0", null, placeLabelColumn.columnName + " ASC", null);
                while (rs.moveToNext()) {
                    result.add(rowFromCursor(rs));
                }
            } catch (Exception ex) {
                // After a failure mid-read, the rows read so far stay in the returned list.
                app.logException(thisActionString, ex, null);
            } finally {
                // Closed in finally, so the cursor is released on every path, including a failed
                // query that left rs null.
                if (rs != null) {
                    rs.close();
                }
            }
            return result;
        }

        /**
         * One place of one group, or null.
         */
        public PlaceRow findPlace(Long regGroupId, Long placeId) {
            PlaceRow result = null;
            // Both ids are bound as text. A null id becomes "null", which matches nothing, so the
            // result is null.
            Cursor rs = query(regGroupIdColumn.columnName + "=? AND " + placeIdColumn.columnName + "=?",
                    new String[]{String.valueOf(regGroupId), String.valueOf(placeId)}, null, "1");
            if (rs.moveToFirst()) {
                result = rowFromCursor(rs);
            }
            rs.close();
            return result;
        }
    }


    /**
     * L2GroupDevices: the members (devices) of all my groups.
     */
    public class MemberTable extends TableBase {
        {
            tableName = "L2GroupDevices";
        }

        public String tag = "MemberTableClass";

        /**
         * Declaration order again sets the column order of L2GroupDevices. A new column reaches an
         * existing file only through a version change in DbHelper.
         */
        public ColumnInfo      memberLabelColumn                = new ColumnInfo("MemberLabel", "TEXT");
        public ColumnInfo      iconNameColumn                   = new ColumnInfo("IconName", "TEXT");
        public ColumnInfo      tmmIdColumn                      = new ColumnInfo("TMM_ID", "INTEGER");
        public ColumnInfo      iconKeyColumn                    = new ColumnInfo("IconKey", "TEXT");
        public ColumnInfo      phoneColumn                      = new ColumnInfo("Phone", "TEXT");
        public ColumnInfo      emailColumn                      = new ColumnInfo("Email", "TEXT");
        public ColumnInfo      webColumn                        = new ColumnInfo("Web", "TEXT");
        public ColumnInfo      lastSeenMsColumn                 = new ColumnInfo("LastSeen_ms", "INTEGER");
        public ColumnInfo      memberNameColumn                 = new ColumnInfo("MemberName", "TEXT");
        public ColumnInfo      iconTagColumn                    = new ColumnInfo("IconTag", "TEXT");
        public ColumnInfo      flagsColumn                      = new ColumnInfo("Flags", "INTEGER");
        public ColumnInfo      photoPathColumn                  = new ColumnInfo("PhotoPath", "TEXT");
        public ColumnInfo      info1Column                      = new ColumnInfo("Info1", "TEXT");
        public ColumnInfo      adminFlagColumn                  = new ColumnInfo("AdminFlag", "INTEGER");
        public ColumnInfo      info2Column                      = new ColumnInfo("Info2", "TEXT");
        public ColumnInfo      info3Column                      = new ColumnInfo("Info3", "TEXT");
        public ColumnInfo      info4Column                      = new ColumnInfo("Info4", "TEXT");
        public ColumnInfo      captureFileNameColumn            = new ColumnInfo("CaptureFileName", "TEXT");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      photoKeyColumn                   = new ColumnInfo("PhotoKey", "TEXT");
        public ColumnInfo      smsFlagColumn                    = new ColumnInfo("SmsFlag", "INTEGER");
        public ColumnInfo      regGroupMemberIdColumn           = new ColumnInfo("RegGroupMemberID", "INTEGER");
        public ColumnInfo      flagAColumn                      = new ColumnInfo("FlagA", "INTEGER");
        public ColumnInfo      photoNameColumn                  = new ColumnInfo("PhotoName", "TEXT");
        public ColumnInfo      phoneTypeColumn                  = new ColumnInfo("PhoneType", "INTEGER");
        public ColumnInfo      deviceConfirmedColumn            = new ColumnInfo("DeviceConfirmed", "TEXT");
        public ColumnInfo      selectedEmojiNameColumn          = new ColumnInfo("SelectedEmojiName", "TEXT");
        public ColumnInfo      selectedIndexColumn              = new ColumnInfo("SelectedIndex", "INTEGER");
        public ColumnInfo      registrationIdColumn             = new ColumnInfo("RegistrationID", "INTEGER");
        public ColumnInfo      phoneTypeIdColumn                = new ColumnInfo("PhoneTypeID", "INTEGER");
        public ColumnInfo      extraIdColumn                    = new ColumnInfo("ExtraID", "INTEGER");
        public ColumnInfo      smsFlagsColumn                   = new ColumnInfo("SmsFlags", "INTEGER");
        public ColumnInfo      androidFlagsColumn               = new ColumnInfo("AndroidFlags", "INTEGER");
        public ColumnInfo      inviteKeyColumn                  = new ColumnInfo("InviteKey", "INTEGER");
        public ColumnInfo      thumbnailNameColumn              = new ColumnInfo("ThumbnailName", "TEXT");
        public ColumnInfo      thumbnailIndexColumn             = new ColumnInfo("ThumbnailIndex", "INTEGER");
        public ColumnInfo      lastRowMsColumn                  = new ColumnInfo("LastRow_ms", "INTEGER");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");
        public ColumnInfo      titleColumn                      = new ColumnInfo("Title", "TEXT");
        public ColumnInfo      versionNoColumn                  = new ColumnInfo("VersionNo", "INTEGER");
        public ColumnInfo      deviceNameColumn                 = new ColumnInfo("DeviceName", "TEXT");
        public ColumnInfo      aliasColumn                      = new ColumnInfo("Alias", "TEXT");
        public ColumnInfo      modelColumn                      = new ColumnInfo("Model", "TEXT");
        public ColumnInfo      vendorColumn                     = new ColumnInfo("Vendor", "TEXT");
        public ColumnInfo      serialColumn                     = new ColumnInfo("Serial", "TEXT");
        public ColumnInfo      kindColumn                       = new ColumnInfo("Kind", "TEXT");
        public ColumnInfo      placeIdColumn                    = new ColumnInfo("PlaceID", "INTEGER");
        public ColumnInfo      placeNameColumn                  = new ColumnInfo("PlaceName", "TEXT");
        public ColumnInfo      flagDColumn                      = new ColumnInfo("FlagD", "INTEGER");
        public ColumnInfo      extraDataColumn                  = new ColumnInfo("ExtraData", "TEXT");
        public ColumnInfo      securityKeyColumn                = new ColumnInfo("SecurityKey", "TEXT");
        public ColumnInfo      securityEnabledColumn            = new ColumnInfo("SecurityEnabled", "INTEGER");
        public ColumnInfo      customBitmapColumn               = new ColumnInfo("CustomBitmap", "TEXT");
        public ColumnInfo      deviceIdColumn                   = new ColumnInfo("DeviceID", "INTEGER");
        public ColumnInfo      deviceImsiColumn                 = new ColumnInfo("DeviceImsi", "TEXT");
        public ColumnInfo      deviceImeiColumn                 = new ColumnInfo("DeviceImei", "TEXT");
        public ColumnInfo      descriptionColumn                = new ColumnInfo("Description", "TEXT");
        public ColumnInfo      inviteExpiresMsColumn            = new ColumnInfo("InviteExpires_ms", "INTEGER");
        public ColumnInfo      paintStringColumn                = new ColumnInfo("PaintString", "TEXT");
        public ColumnInfo      startedAtMsColumn                = new ColumnInfo("StartedAt_ms", "INTEGER");
        public ColumnInfo      endedAtMsColumn                  = new ColumnInfo("EndedAt_ms", "INTEGER");
        public ColumnInfo      arrivedAtMsColumn                = new ColumnInfo("ArrivedAt_ms", "INTEGER");
        public ColumnInfo      departedAtMsColumn               = new ColumnInfo("DepartedAt_ms", "INTEGER");
        public ColumnInfo      macAddressColumn                 = new ColumnInfo("MacAddress", "TEXT");
        public ColumnInfo      ownerNameColumn                  = new ColumnInfo("OwnerName", "TEXT");
        public ColumnInfo      ownerIdColumn                    = new ColumnInfo("OwnerID", "INTEGER");
        public ColumnInfo      flagBColumn                      = new ColumnInfo("FlagB", "INTEGER");
        public ColumnInfo      flagCColumn                      = new ColumnInfo("FlagC", "INTEGER");
        public ColumnInfo      extraNoteColumn                  = new ColumnInfo("ExtraNote", "TEXT");
        public ColumnInfo      mainLogDataColumn                = new ColumnInfo("MainLogData", "TEXT");
        public ColumnInfo      homeLogDataColumn                = new ColumnInfo("HomeLogData", "TEXT");
        public ColumnInfo      locInfoDataColumn                = new ColumnInfo("LocInfoData", "TEXT");
        public ColumnInfo      lastPlaceEntryDataColumn         = new ColumnInfo("LastPlaceEntryData", "TEXT");
        public ColumnInfo      lastPlaceExitDataColumn          = new ColumnInfo("LastPlaceExitData", "TEXT");
        public ColumnInfo      gotoPlaceDataColumn              = new ColumnInfo("GotoPlaceData", "TEXT");
        public ColumnInfo      statusLogDataColumn              = new ColumnInfo("StatusLogData", "TEXT");
        public ColumnInfo      roleFlagsColumn                  = new ColumnInfo("RoleFlags", "INTEGER");
        public ColumnInfo      permissionFlagsColumn            = new ColumnInfo("PermissionFlags", "INTEGER");
        public ColumnInfo      sosStateColumn                   = new ColumnInfo("SosState", "TEXT");
        public ColumnInfo      screenEventColumn                = new ColumnInfo("ScreenEvent", "TEXT");
        public ColumnInfo      placeStateColumn                 = new ColumnInfo("PlaceState", "INTEGER");

        /**
         * One member device of a group. Many fields are names for one column. rowFromCursor fills
         * each from the same stored value, and toContentValues stores the first non-null one, so
         * after a read a change has to go into the first-listed field, or into all of them, to be
         * stored. Example: label read as "Van 1" and shortName set to "Van 2" keeps MemberLabel at
         * "Van 1".
         */
        public class MemberRow extends RowBase {
            /**
             * Points back to the table that built the row. clone needs no copy of it, since a new
             * row built inside this one gets the same table.
             */
            public MemberTable      memberTable = MemberTable.this;
            public String          label;
            public String          iconName;
            public Long            tmmId;
            public Long            deviceRecord; // the member's device (TMM_ID), null for none
            public String          iconKey;
            public String          phone;
            public String          email;
            public String          web;
            public Long            lastSeenMs;
            public String          name;
            public String          iconTag;
            public Long            flags;
            public String          photoPath;
            public String          info1;
            public Long            adminFlag;
            public String          info2;
            public String          info3;
            public String          info4;
            public String          captureFileName;
            public String          imageCaptureFileName;
            public String          phoneNumber;
            public Long            groupId;
            public String          photoKey;
            public Long            smsFlag;
            public String          emailAddress;
            public String          webAddress;
            public Long            regGroupMemberId;
            public Long            flagA;
            public Long            memberId;
            public String          photoName;
            public Long            phoneType;
            public String          deviceConfirmed;
            public String          selectedEmojiName;
            public Long            selectedIndex;
            public Long            registrationId;
            public Long            phoneTypeId;
            public Long            extraId;
            public Long            smsFlags;
            public Long            androidFlags;
            public Long            regGroupId;
            public Long            inviteKey;
            public String          thumbnailName;
            public Long            thumbnailIndex;
            public Long            lastRowMs;
            public Long            lastUpdateMs;
            public String          title;
            public Long            versionNo;
            public String          deviceName;
            public String          alias;
            public String          model;
            public String          vendor;
            public String          serial;
            public String          kind;
            public Long            placeId;
            public String          placeName;
            public Long            flagD;
            public String          extraData;
            public String          displayName;
            public String          securityKey;
            public String          securityEnabled; // "1" when enabled
            public String          customBitmap;
            public String          memberLabel;
            public Long            deviceId;
            public String          deviceImsi;
            public String          deviceImei;
            public Double          distance; // not stored
            public String          description;
            public Long            inviteExpiresMs;
            public String          memberName;
            public String          fullName; // = memberName
            public String          shortName; // = label
            public String          paintString;
            public Long            startedAtMs;
            public Long            endedAtMs;
            public Long            arrivedAtMs;
            public Long            departedAtMs;
            public String          macAddress;
            public String          ownerName;
            public Long            ownerId;
            public Long            flagB;
            public Long            flagC;
            public String          extraNote;
            public String          mainLogData;
            public String          homeLogData;
            public String          locInfoData;
            public String          lastPlaceEntryData;
            public String          lastPlaceExitData;
            public String          gotoPlaceData;
            public String          statusLogData;
            public int             index; // not stored
            public String          photo;
            public String          device;
            public Long            RegMemberID;
            public Long            roleFlags;
            public Long            permissionFlags;
            public Long            owner;
            // the names the member tiles read these by
            public String          photoData; // = iconTag
            public Long            photoVersion; // = versionNo
            public String          emojiCode; // = selectedEmojiName
            public Long            emojiVersion; // = lastRowMs
            public Long            privacyFlags; // = flags
            public String          securityDisabled; // = securityEnabled
            public Long            androidPhone; // = phoneType
            public Long            smsEnabled; // = smsFlag
            public String          website; // = web
            public String          sosState; // "SOS_ON" while the member's SOS is on
            public String          screenEvent; // the member's last screen event, ending in ON or OFF
            public Long            placeState; // 0 left a place, 1 entered one, 2 going to one

            public MemberRow() {
            }

            /**
             * A field-by-field copy, rowId included, so the copy updates the same row.
             */
            @Override
            public MemberRow clone() {
                // Every field is a primitive or an immutable value, so the copy can be changed
                // without touching the original. readValues is left null.
                MemberRow result = new MemberRow();
                result.rowId = rowId;
                result.label = label;
                result.iconName = iconName;
                result.tmmId = tmmId;
                result.deviceRecord = deviceRecord;
                result.iconKey = iconKey;
                result.phone = phone;
                result.email = email;
                result.web = web;
                result.lastSeenMs = lastSeenMs;
                result.name = name;
                result.iconTag = iconTag;
                result.flags = flags;
                result.photoPath = photoPath;
                result.info1 = info1;
                result.adminFlag = adminFlag;
                result.info2 = info2;
                result.info3 = info3;
                result.info4 = info4;
                result.captureFileName = captureFileName;
                result.imageCaptureFileName = imageCaptureFileName;
                result.phoneNumber = phoneNumber;
                result.groupId = groupId;
                result.photoKey = photoKey;
                result.smsFlag = smsFlag;
                result.emailAddress = emailAddress;
                result.webAddress = webAddress;
                result.regGroupMemberId = regGroupMemberId;
                result.flagA = flagA;
                result.memberId = memberId;
                result.photoName = photoName;
                result.phoneType = phoneType;
                result.deviceConfirmed = deviceConfirmed;
                result.selectedEmojiName = selectedEmojiName;
                result.selectedIndex = selectedIndex;
                result.registrationId = registrationId;
                result.phoneTypeId = phoneTypeId;
                result.extraId = extraId;
                result.smsFlags = smsFlags;
                result.androidFlags = androidFlags;
                result.regGroupId = regGroupId;
                result.inviteKey = inviteKey;
                result.thumbnailName = thumbnailName;
                result.thumbnailIndex = thumbnailIndex;
                result.lastRowMs = lastRowMs;
                result.lastUpdateMs = lastUpdateMs;
                result.title = title;
                result.versionNo = versionNo;
                result.deviceName = deviceName;
                result.alias = alias;
                result.model = model;
                result.vendor = vendor;
                result.serial = serial;
                result.kind = kind;
                result.placeId = placeId;
                result.placeName = placeName;
                result.flagD = flagD;
                result.extraData = extraData;
                result.displayName = displayName;
                result.securityKey = securityKey;
                result.securityEnabled = securityEnabled;
                result.customBitmap = customBitmap;
                result.memberLabel = memberLabel;
                result.deviceId = deviceId;
                result.deviceImsi = deviceImsi;
                result.deviceImei = deviceImei;
                result.distance = distance;
                result.description = description;
                result.inviteExpiresMs = inviteExpiresMs;
                result.memberName = memberName;
                result.fullName = fullName;
                result.shortName = shortName;
                result.paintString = paintString;
                result.startedAtMs = startedAtMs;
                result.endedAtMs = endedAtMs;
                result.arrivedAtMs = arrivedAtMs;
                result.departedAtMs = departedAtMs;
                result.macAddress = macAddress;
                result.ownerName = ownerName;
                result.ownerId = ownerId;
                result.flagB = flagB;
                result.flagC = flagC;
                result.extraNote = extraNote;
                result.mainLogData = mainLogData;
                result.homeLogData = homeLogData;
                result.locInfoData = locInfoData;
                result.lastPlaceEntryData = lastPlaceEntryData;
                result.lastPlaceExitData = lastPlaceExitData;
                result.gotoPlaceData = gotoPlaceData;
                result.statusLogData = statusLogData;
                result.index = index;
                result.photo = photo;
                result.device = device;
                result.RegMemberID = RegMemberID;
                result.roleFlags = roleFlags;
                result.permissionFlags = permissionFlags;
                result.owner = owner;
                result.photoData = photoData;
                result.photoVersion = photoVersion;
                result.emojiCode = emojiCode;
                result.emojiVersion = emojiVersion;
                result.privacyFlags = privacyFlags;
                result.securityDisabled = securityDisabled;
                result.androidPhone = androidPhone;
                result.smsEnabled = smsEnabled;
                result.website = website;
                result.sosState = sosState;
                result.screenEvent = screenEvent;
                result.placeState = placeState;
                return result;
            }

            /**
             * Bit 0 of smsFlags is the SMS toggle, bit 1 invite by SMS.
             */
            public void setSmsFlags(boolean sms, boolean inviteBySms) {
                // Example: sms on and inviteBySms off give 1; both on give 3; both off give 0. The
                // previous value is replaced, not merged.
                smsFlags = (sms ? 1L : 0L) | (inviteBySms ? 2L : 0L);
            }

            /**
             * Bit 0 of androidFlags is the Android toggle, bit 1 issue invite.
             */
            public void setAndroidFlags(boolean android, boolean issueInvite) {
                // Same layout as setSmsFlags: android on and issueInvite on give 3. The previous
                // value is replaced.
                androidFlags = (android ? 1L : 0L) | (issueInvite ? 2L : 0L);
            }

            /**
             * flags is the member's privacy consent in the group, as the server answers it; extraId
             * holds the editor's own bits 1 to 5: favourite and the visibility of info1, phone,
             * email and web.
             */
            public void setFavourite(boolean on) {
                setFlag(2L, on);
            }

            public void setInfo1Visible(boolean on) {
                setFlag(4L, on);
            }

            public void setPhoneVisible(boolean on) {
                setFlag(8L, on);
            }

            public void setEmailVisible(boolean on) {
                setFlag(16L, on);
            }

            public void setWebVisible(boolean on) {
                setFlag(32L, on);
            }

            public boolean isFavourite() {
                return isFlag(2L);
            }

            public boolean isInfo1Visible() {
                return isFlag(4L);
            }

            public boolean isPhoneVisible() {
                return isFlag(8L);
            }

            public boolean isEmailVisible() {
                return isFlag(16L);
            }

            public boolean isWebVisible() {
                return isFlag(32L);
            }

            /**
             * Keeps the other bits of extraId. Starting from null, setFavourite(true) gives 2,
             * setPhoneVisible(true) then gives 10, and setFavourite(false) leaves 8.
             */
            public void setFlag(long bit, boolean on) {
                long value = extraId == null ? 0L : extraId;
                extraId = on ? (value | bit) : (value & ~bit);
            }

            /**
             * A null extraId has no bits set, so every isX method reads false until a setter runs.
             */
            public boolean isFlag(long bit) {
                return extraId != null && (extraId & bit) != 0L;
            }
        }

        public MemberRow readRow(Cursor rs) {
            return rowFromCursor(rs);
        }

        /**
         * Reads each column into every alias, then copies the alias pairs (photoData from iconTag,
         * privacyFlags from flags and so on), so on a freshly read row every name of a column
         * agrees. On an exception, the row is returned with the fields read so far.
         */
        public MemberRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            MemberRow result = null;
            try {
                result = new MemberRow();
                result.rowId = readLong(idColumn, rs);
                result.label = readString(memberLabelColumn, rs);
                result.iconName = readString(iconNameColumn, rs);
                result.tmmId = readLong(tmmIdColumn, rs);
                // deviceRecord copies tmmId, and both feed TMM_ID.
                result.deviceRecord = result.tmmId;
                result.iconKey = readString(iconKeyColumn, rs);
                result.phone = readString(phoneColumn, rs);
                result.email = readString(emailColumn, rs);
                result.web = readString(webColumn, rs);
                result.lastSeenMs = readLong(lastSeenMsColumn, rs);
                result.name = readString(memberNameColumn, rs);
                result.iconTag = readString(iconTagColumn, rs);
                result.flags = readLong(flagsColumn, rs);
                result.photoPath = readString(photoPathColumn, rs);
                result.info1 = readString(info1Column, rs);
                result.adminFlag = readLong(adminFlagColumn, rs);
                result.info2 = readString(info2Column, rs);
                result.info3 = readString(info3Column, rs);
                result.info4 = readString(info4Column, rs);
                result.captureFileName = readString(captureFileNameColumn, rs);
                result.imageCaptureFileName = readString(captureFileNameColumn, rs);
                result.phoneNumber = readString(phoneColumn, rs);
                result.groupId = readLong(regGroupIdColumn, rs);
                result.photoKey = readString(photoKeyColumn, rs);
                result.smsFlag = readLong(smsFlagColumn, rs);
                result.emailAddress = readString(emailColumn, rs);
                result.webAddress = readString(webColumn, rs);
                result.regGroupMemberId = readLong(regGroupMemberIdColumn, rs);
                result.flagA = readLong(flagAColumn, rs);
                result.memberId = readLong(regGroupMemberIdColumn, rs);
                result.photoName = readString(photoNameColumn, rs);
                result.phoneType = readLong(phoneTypeColumn, rs);
                result.deviceConfirmed = readString(deviceConfirmedColumn, rs);
                result.selectedEmojiName = readString(selectedEmojiNameColumn, rs);
                result.selectedIndex = readLong(selectedIndexColumn, rs);
                result.registrationId = readLong(regGroupMemberIdColumn, rs);
                result.phoneTypeId = readLong(phoneTypeIdColumn, rs);
                result.extraId = readLong(extraIdColumn, rs);
                result.smsFlags = readLong(smsFlagsColumn, rs);
                result.androidFlags = readLong(androidFlagsColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.inviteKey = readLong(inviteKeyColumn, rs);
                result.thumbnailName = readString(thumbnailNameColumn, rs);
                result.thumbnailIndex = readLong(thumbnailIndexColumn, rs);
                result.lastRowMs = readLong(lastRowMsColumn, rs);
                result.lastUpdateMs = readLong(lastUpdateMsColumn, rs);
                result.title = readString(titleColumn, rs);
                result.versionNo = readLong(versionNoColumn, rs);
                result.deviceName = readString(deviceNameColumn, rs);
                result.alias = readString(aliasColumn, rs);
                result.model = readString(modelColumn, rs);
                result.vendor = readString(vendorColumn, rs);
                result.serial = readString(serialColumn, rs);
                result.kind = readString(kindColumn, rs);
                result.placeId = readLong(placeIdColumn, rs);
                result.placeName = readString(placeNameColumn, rs);
                result.flagD = readLong(flagDColumn, rs);
                result.extraData = readString(extraDataColumn, rs);
                result.displayName = readString(memberNameColumn, rs);
                result.securityKey = readString(securityKeyColumn, rs);
                result.securityEnabled = readString(securityEnabledColumn, rs);
                result.customBitmap = readString(customBitmapColumn, rs);
                result.memberLabel = readString(memberLabelColumn, rs);
                result.deviceId = readLong(deviceIdColumn, rs);
                result.deviceImsi = readString(deviceImsiColumn, rs);
                result.deviceImei = readString(deviceImeiColumn, rs);
                result.description = readString(descriptionColumn, rs);
                result.inviteExpiresMs = readLong(inviteExpiresMsColumn, rs);
                result.memberName = readString(memberNameColumn, rs);
                result.fullName = result.memberName;
                result.shortName = result.label;
                result.paintString = readString(paintStringColumn, rs);
                result.startedAtMs = readLong(startedAtMsColumn, rs);
                result.endedAtMs = readLong(endedAtMsColumn, rs);
                result.arrivedAtMs = readLong(arrivedAtMsColumn, rs);
                result.departedAtMs = readLong(departedAtMsColumn, rs);
                result.macAddress = readString(macAddressColumn, rs);
                result.ownerName = readString(ownerNameColumn, rs);
                result.ownerId = readLong(ownerIdColumn, rs);
                result.flagB = readLong(flagBColumn, rs);
                result.flagC = readLong(flagCColumn, rs);
                result.extraNote = readString(extraNoteColumn, rs);
                result.mainLogData = readString(mainLogDataColumn, rs);
                result.homeLogData = readString(homeLogDataColumn, rs);
                result.locInfoData = readString(locInfoDataColumn, rs);
                result.lastPlaceEntryData = readString(lastPlaceEntryDataColumn, rs);
                result.lastPlaceExitData = readString(lastPlaceExitDataColumn, rs);
                result.gotoPlaceData = readString(gotoPlaceDataColumn, rs);
                result.statusLogData = readString(statusLogDataColumn, rs);
                result.photo = readString(photoPathColumn, rs);
                result.device = readString(deviceNameColumn, rs);
                result.RegMemberID = readLong(regGroupMemberIdColumn, rs);
                result.roleFlags = readLong(roleFlagsColumn, rs);
                result.permissionFlags = readLong(permissionFlagsColumn, rs);
                result.owner = readLong(ownerIdColumn, rs);
                result.photoData = result.iconTag;
                result.photoVersion = result.versionNo;
                result.emojiCode = result.selectedEmojiName;
                result.emojiVersion = result.lastRowMs;
                result.privacyFlags = result.flags;
                result.securityDisabled = result.securityEnabled;
                result.androidPhone = result.phoneType;
                result.smsEnabled = result.smsFlag;
                result.website = result.web;
                result.sosState = readString(sosStateColumn, rs);
                result.screenEvent = readString(screenEventColumn, rs);
                result.placeState = readLong(placeStateColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Each shared column takes its first non-null alias. For example, MemberName comes from
         * name, displayName, memberName, fullName in that order, and RegGroupMemberID from
         * regGroupMemberId, memberId, RegMemberID.
         */
        public ContentValues toContentValues(MemberRow row) {
            ContentValues values = new ContentValues();
            putString(values, memberLabelColumn.columnName, firstString(row.label, row.memberLabel, row.shortName));
            putString(values, iconNameColumn.columnName, row.iconName);
            putLong(values, tmmIdColumn.columnName, firstLong(row.tmmId, row.deviceRecord));
            putString(values, iconKeyColumn.columnName, row.iconKey);
            putString(values, phoneColumn.columnName, firstString(row.phone, row.phoneNumber));
            putString(values, emailColumn.columnName, firstString(row.email, row.emailAddress));
            putString(values, webColumn.columnName, firstString(row.web, row.webAddress, row.website));
            putLong(values, lastSeenMsColumn.columnName, row.lastSeenMs);
            putString(values, memberNameColumn.columnName, firstString(row.name, row.displayName, row.memberName, row.fullName));
            putString(values, iconTagColumn.columnName, firstString(row.iconTag, row.photoData));
            // flags comes before privacyFlags, so privacyFlags is stored only when flags is null.
            putLong(values, flagsColumn.columnName, firstLong(row.flags, row.privacyFlags));
            putString(values, photoPathColumn.columnName, firstString(row.photoPath, row.photo));
            putString(values, info1Column.columnName, row.info1);
            putLong(values, adminFlagColumn.columnName, row.adminFlag);
            putString(values, info2Column.columnName, row.info2);
            putString(values, info3Column.columnName, row.info3);
            putString(values, info4Column.columnName, row.info4);
            putString(values, captureFileNameColumn.columnName, firstString(row.captureFileName, row.imageCaptureFileName));
            putLong(values, regGroupIdColumn.columnName, firstLong(row.groupId, row.regGroupId));
            putString(values, photoKeyColumn.columnName, row.photoKey);
            putLong(values, smsFlagColumn.columnName, firstLong(row.smsFlag, row.smsEnabled));
            putLong(values, regGroupMemberIdColumn.columnName, firstLong(row.regGroupMemberId, row.memberId, row.RegMemberID));
            putLong(values, flagAColumn.columnName, row.flagA);
            putString(values, photoNameColumn.columnName, row.photoName);
            putLong(values, phoneTypeColumn.columnName, firstLong(row.phoneType, row.androidPhone));
            putString(values, deviceConfirmedColumn.columnName, row.deviceConfirmed);
            putString(values, selectedEmojiNameColumn.columnName, firstString(row.selectedEmojiName, row.emojiCode));
            putLong(values, selectedIndexColumn.columnName, row.selectedIndex);
            putLong(values, registrationIdColumn.columnName, row.registrationId);
            putLong(values, phoneTypeIdColumn.columnName, row.phoneTypeId);
            putLong(values, extraIdColumn.columnName, row.extraId);
            putLong(values, smsFlagsColumn.columnName, row.smsFlags);
            putLong(values, androidFlagsColumn.columnName, row.androidFlags);
            putLong(values, inviteKeyColumn.columnName, row.inviteKey);
            putString(values, thumbnailNameColumn.columnName, row.thumbnailName);
            putLong(values, thumbnailIndexColumn.columnName, row.thumbnailIndex);
            putLong(values, lastRowMsColumn.columnName, firstLong(row.lastRowMs, row.emojiVersion));
            putLong(values, lastUpdateMsColumn.columnName, row.lastUpdateMs);
            putString(values, titleColumn.columnName, row.title);
            putLong(values, versionNoColumn.columnName, firstLong(row.versionNo, row.photoVersion));
            putString(values, deviceNameColumn.columnName, firstString(row.deviceName, row.device));
            putString(values, aliasColumn.columnName, row.alias);
            putString(values, modelColumn.columnName, row.model);
            putString(values, vendorColumn.columnName, row.vendor);
            putString(values, serialColumn.columnName, row.serial);
            putString(values, kindColumn.columnName, row.kind);
            putLong(values, placeIdColumn.columnName, row.placeId);
            putString(values, placeNameColumn.columnName, row.placeName);
            putLong(values, flagDColumn.columnName, row.flagD);
            putString(values, extraDataColumn.columnName, row.extraData);
            putString(values, securityKeyColumn.columnName, row.securityKey);
            // securityEnabled comes first; securityDisabled is stored only when securityEnabled is
            // null.
            putString(values, securityEnabledColumn.columnName, firstString(row.securityEnabled, row.securityDisabled));
            putString(values, customBitmapColumn.columnName, row.customBitmap);
            putLong(values, deviceIdColumn.columnName, row.deviceId);
            putString(values, deviceImsiColumn.columnName, row.deviceImsi);
            putString(values, deviceImeiColumn.columnName, row.deviceImei);
            putString(values, descriptionColumn.columnName, row.description);
            putLong(values, inviteExpiresMsColumn.columnName, row.inviteExpiresMs);
            putString(values, paintStringColumn.columnName, row.paintString);
            putLong(values, startedAtMsColumn.columnName, row.startedAtMs);
            putLong(values, endedAtMsColumn.columnName, row.endedAtMs);
            putLong(values, arrivedAtMsColumn.columnName, row.arrivedAtMs);
            putLong(values, departedAtMsColumn.columnName, row.departedAtMs);
            putString(values, macAddressColumn.columnName, row.macAddress);
            putString(values, ownerNameColumn.columnName, row.ownerName);
            putLong(values, ownerIdColumn.columnName, firstLong(row.ownerId, row.owner));
            putLong(values, flagBColumn.columnName, row.flagB);
            putLong(values, flagCColumn.columnName, row.flagC);
            putString(values, extraNoteColumn.columnName, row.extraNote);
            putString(values, mainLogDataColumn.columnName, row.mainLogData);
            putString(values, homeLogDataColumn.columnName, row.homeLogData);
            putString(values, locInfoDataColumn.columnName, row.locInfoData);
            putString(values, lastPlaceEntryDataColumn.columnName, row.lastPlaceEntryData);
            putString(values, lastPlaceExitDataColumn.columnName, row.lastPlaceExitData);
            putString(values, gotoPlaceDataColumn.columnName, row.gotoPlaceData);
            putString(values, statusLogDataColumn.columnName, row.statusLogData);
            putLong(values, roleFlagsColumn.columnName, row.roleFlags);
            putLong(values, permissionFlagsColumn.columnName, row.permissionFlags);
            putString(values, sosStateColumn.columnName, row.sosState);
            putString(values, screenEventColumn.columnName, row.screenEvent);
            putLong(values, placeStateColumn.columnName, row.placeState);
            return values;
        }

        /**
         * insertRow keeps the new rowid on the row, so a later update of the same object reaches
         * the inserted row.
         */
        public Long insert(MemberRow row) {
            return insertRow(row, toContentValues(row));
        }

        /**
         * Matches by _id. A row from newMemberRow has none until it is inserted, so updating it
         * first changes nothing.
         */
        public boolean update(MemberRow row) {
            return updateRow(row, toContentValues(row));
        }

        /**
         * The row of a device (by TMM_ID) in a group, or null.
         */
        public MemberRow findDevice(Long regGroupId, long tmmId) {
            MemberRow result = null;
            // TMM_ID is bound as the text of the primitive tmmId. A null group becomes "null",
            // which matches nothing. Only the first match is read.
            Cursor rs = query(regGroupIdColumn.columnName + "=? AND " + tmmIdColumn.columnName + "=?",
                    new String[]{String.valueOf(regGroupId), String.valueOf(tmmId)}, null, "1");
            if (rs.moveToFirst()) {
                result = rowFromCursor(rs);
            }
            rs.close();
            return result;
        }

        /**
         * The RegGroupMemberID of a device (by TMM_ID) in a group, or null.
         */
        public Long findMemberId(Long regGroupId, long tmmId) {
            // Reads the whole row to return its RegGroupMemberID. The result is null both when the
            // device is absent and when its id is NULL.
            MemberRow row = findDevice(regGroupId, tmmId);
            return row == null ? null : row.regGroupMemberId;
        }

        /**
         * The member with this RegGroupMemberID, or null.
         */
        public MemberRow findMember(Long regGroupMemberId) {
            MemberRow result = null;
            Cursor rs = query(regGroupMemberIdColumn.columnName + "=?", new String[]{String.valueOf(regGroupMemberId)}, null, "1");
            if (rs.moveToFirst()) {
                result = rowFromCursor(rs);
            }
            rs.close();
            return result;
        }

        /**
         * This device's own row in a group, or null.
         */
        public MemberRow findRecord(Long regGroupId) {
            // Without a known device id there is no row to look for, so null is returned without a
            // query.
            if (app.myDevice == null || app.myDevice.deviceId == null) {
                return null;
            }
            // deviceId is unboxed to the long findDevice takes; the null check above keeps that
            // unboxing from failing.
            return findDevice(regGroupId, app.myDevice.deviceId);
        }

        /**
         * A new, unsaved member of a group.
         */
        public MemberRow newMemberRow(Long regGroupId) {
            // Unsaved: rowId is null, so insert is the way to store it. Numeric flags start at 0
            // and text fields at the empty text. androidPhone and smsEnabled reach PhoneType and
            // SmsFlag because phoneType and smsFlag are still null, and groupId reaches RegGroupID
            // as the first alias.
            MemberRow row = new MemberRow();
            row.groupId = regGroupId;
            row.flags = 0L;
            row.smsFlags = 0L;
            row.androidFlags = 0L;
            row.adminFlag = 0L;
            row.androidPhone = 0L;
            row.smsEnabled = 0L;
            row.label = "";
            row.name = "";
            row.info1 = "";
            row.info2 = "";
            row.info3 = "";
            row.info4 = "";
            row.phone = "";
            row.email = "";
            row.web = "";
            return row;
        }

        /**
         * Stamps this device's own rows, in every group, with its name and the time now.
         */
        public int updateMyDevice() {
            int result = 0;
            String thisActionString = String.format(app.locale, "%s.%s.Update_MyDeviceInAllGroups: ", "Lev_Sqlite", tag);
            try {
                // With no known device, nothing is written and 0 is returned.
                if (app.myDevice != null && app.myDevice.deviceId != null) {
                    ContentValues values = new ContentValues();
                    // A null deviceName is written as NULL and clears DeviceName in every group.
                    putString(values, deviceNameColumn.columnName, app.myDevice.deviceName);
                    putLong(values, lastSeenMsColumn.columnName, logger.nowUtcMillis());
                    // Matches by TMM_ID across all groups. The result counts every row that
                    // changed.
                    result = db.update(tableName, values, tmmIdColumn.columnName + "=?", new String[]{String.valueOf(app.myDevice.deviceId)});
                }
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Stamps this device's own rows, in every group, with the time of its newest location.
         */
        public int updateMyDeviceLocationInAllGroups() {
            int result = 0;
            String thisActionString = String.format(app.locale, "%s.%s.Update_MyDeviceLocationInAllGroups: ", "Lev_Sqlite", tag);
            try {
                if (app.myDevice != null && app.myDevice.deviceId != null) {
                    ContentValues values = new ContentValues();
                    // The stamp is the time of this call, read from logger.nowUtcMillis.
                    putLong(values, lastSeenMsColumn.columnName, logger.nowUtcMillis());
                    result = db.update(tableName, values, tmmIdColumn.columnName + "=?", new String[]{String.valueOf(app.myDevice.deviceId)});
                }
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Brings this device's own rows up to date at start-up.
         */
        public void refresh() {
            // Only the device name and the time stamp are written. Exceptions are already logged
            // inside updateMyDevice.
            updateMyDevice();
        }
    }


    /**
     * L2GroupLinks: links between my groups and other groups.
     */
    public class GroupLinkTable extends TableBase {
        {
            tableName = "L2GroupLinks";
        }

        public String tag = "GroupLinkTableClass";

        /**
         * Declaration order is the column order of L2GroupLinks.
         */
        public ColumnInfo      linkIdColumn                     = new ColumnInfo("LinkID", "INTEGER");
        public ColumnInfo      subscriptionKeyColumn            = new ColumnInfo("SubscriptionKey", "INTEGER");
        public ColumnInfo      expiryTimeColumn                 = new ColumnInfo("ExpiryTime", "INTEGER");
        public ColumnInfo      linkNameColumn                   = new ColumnInfo("LinkName", "TEXT");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      imageString64Column              = new ColumnInfo("ImageString64", "TEXT");
        public ColumnInfo      paintString64Column              = new ColumnInfo("PaintString64", "TEXT");
        public ColumnInfo      blockedByGroupIdColumn           = new ColumnInfo("BlockedByGroupID", "INTEGER");
        public ColumnInfo      phoneColumn                      = new ColumnInfo("Phone", "TEXT");
        public ColumnInfo      myGroupIdColumn                  = new ColumnInfo("MyGroupID", "INTEGER");
        public ColumnInfo      targetIdColumn                   = new ColumnInfo("TargetID", "INTEGER");
        public ColumnInfo      sourceIdColumn                   = new ColumnInfo("SourceID", "INTEGER");
        public ColumnInfo      smsCapableColumn                 = new ColumnInfo("SmsCapable", "INTEGER");
        public ColumnInfo      emailColumn                      = new ColumnInfo("Email", "TEXT");
        public ColumnInfo      webAddressColumn                 = new ColumnInfo("WebAddress", "TEXT");
        public ColumnInfo      profileTextColumn                = new ColumnInfo("ProfileText", "TEXT");

        /**
         * One link. groupId, publisherGroupId and subscriberGroupId are second names for
         * RegGroupID, SourceID and TargetID. rowFromCursor copies them, and toContentValues stores
         * the first non-null of each pair.
         */
        public class LocatedGroupLink extends RowBase {
            public Long            linkId;
            public Long            subscriptionKey;
            public Long            expiryTime;
            public String          linkName;
            public Long            regGroupId;
            public String          imageString64;
            public String          paintString64;
            public Long            blockedByGroupId;
            public String          phone;
            public Long            myGroupId;
            public Long            targetId;
            public Long            sourceId;
            public Long            groupId; // = regGroupId
            public Long            publisherGroupId; // = sourceId
            public Long            subscriberGroupId; // = targetId
            public Long            smsCapable;
            public String          email;
            public String          webAddress;
            public String          profileText;

            public LocatedGroupLink() {
            }
        }

        /**
         * Reads every column. A failure partway returns the row with the fields read so far.
         */
        public LocatedGroupLink rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            LocatedGroupLink result = null;
            try {
                result = new LocatedGroupLink();
                result.rowId = readLong(idColumn, rs);
                result.linkId = readLong(linkIdColumn, rs);
                result.subscriptionKey = readLong(subscriptionKeyColumn, rs);
                result.expiryTime = readLong(expiryTimeColumn, rs);
                result.linkName = readString(linkNameColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.imageString64 = readString(imageString64Column, rs);
                result.paintString64 = readString(paintString64Column, rs);
                result.blockedByGroupId = readLong(blockedByGroupIdColumn, rs);
                result.phone = readString(phoneColumn, rs);
                result.myGroupId = readLong(myGroupIdColumn, rs);
                result.targetId = readLong(targetIdColumn, rs);
                result.sourceId = readLong(sourceIdColumn, rs);
                // Copied after the source fields are read, so each pair agrees on a fresh row.
                result.groupId = result.regGroupId;
                result.publisherGroupId = result.sourceId;
                result.subscriberGroupId = result.targetId;
                result.smsCapable = readLong(smsCapableColumn, rs);
                result.email = readString(emailColumn, rs);
                result.webAddress = readString(webAddressColumn, rs);
                result.profileText = readString(profileTextColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * RegGroupID prefers regGroupId over groupId, TargetID prefers targetId over
         * subscriberGroupId, and SourceID prefers sourceId over publisherGroupId.
         */
        public ContentValues toContentValues(LocatedGroupLink row) {
            ContentValues values = new ContentValues();
            putLong(values, linkIdColumn.columnName, row.linkId);
            putLong(values, subscriptionKeyColumn.columnName, row.subscriptionKey);
            putLong(values, expiryTimeColumn.columnName, row.expiryTime);
            putString(values, linkNameColumn.columnName, row.linkName);
            putLong(values, regGroupIdColumn.columnName, firstLong(row.regGroupId, row.groupId));
            putString(values, imageString64Column.columnName, row.imageString64);
            putString(values, paintString64Column.columnName, row.paintString64);
            putLong(values, blockedByGroupIdColumn.columnName, row.blockedByGroupId);
            putString(values, phoneColumn.columnName, row.phone);
            putLong(values, myGroupIdColumn.columnName, row.myGroupId);
            putLong(values, targetIdColumn.columnName, firstLong(row.targetId, row.subscriberGroupId));
            putLong(values, sourceIdColumn.columnName, firstLong(row.sourceId, row.publisherGroupId));
            putLong(values, smsCapableColumn.columnName, row.smsCapable);
            putString(values, emailColumn.columnName, row.email);
            putString(values, webAddressColumn.columnName, row.webAddress);
            putString(values, profileTextColumn.columnName, row.profileText);
            return values;
        }
    }


    /**
     * L2Tasks: the actions recorded on tasks (start, progress, photo, values, complete, cancel).
     */
    public class TaskTable extends TableBase {
        {
            tableName = "L2Tasks";
        }

        public String tag = "TaskTableClass";

        /**
         * Declaration order is the column order of L2Tasks.
         */
        public ColumnInfo      photoColumn                      = new ColumnInfo("Photo", "TEXT");
        public ColumnInfo      completeMsColumn                 = new ColumnInfo("Complete_ms", "INTEGER");
        public ColumnInfo      cancelMsColumn                   = new ColumnInfo("Cancel_ms", "INTEGER");
        public ColumnInfo      paintColumn                      = new ColumnInfo("Paint", "TEXT");
        public ColumnInfo      photoMsColumn                    = new ColumnInfo("Photo_ms", "INTEGER");
        public ColumnInfo      stringMsColumn                   = new ColumnInfo("String_ms", "INTEGER");
        public ColumnInfo      longMsColumn                     = new ColumnInfo("Long_ms", "INTEGER");
        public ColumnInfo      doubleMsColumn                   = new ColumnInfo("Double_ms", "INTEGER");
        public ColumnInfo      scheduledMsColumn                = new ColumnInfo("Scheduled_ms", "INTEGER");
        public ColumnInfo      actorMemberLabelColumn           = new ColumnInfo("ActorMemberLabel", "TEXT");
        public ColumnInfo      estCompleteMsColumn              = new ColumnInfo("EstComplete_ms", "INTEGER");
        public ColumnInfo      actorTmmIdColumn                 = new ColumnInfo("ActorTMM_ID", "INTEGER");
        public ColumnInfo      startMsColumn                    = new ColumnInfo("Start_ms", "INTEGER");
        public ColumnInfo      progress1MsColumn                = new ColumnInfo("Progress1_ms", "INTEGER");
        public ColumnInfo      progress2MsColumn                = new ColumnInfo("Progress2_ms", "INTEGER");
        public ColumnInfo      progress3MsColumn                = new ColumnInfo("Progress3_ms", "INTEGER");
        public ColumnInfo      actorPhotoColumn                 = new ColumnInfo("ActorPhoto", "TEXT");
        public ColumnInfo      stringValueColumn                = new ColumnInfo("StringValue", "TEXT");
        public ColumnInfo      longValueColumn                  = new ColumnInfo("LongValue", "INTEGER");
        public ColumnInfo      doubleValueColumn                = new ColumnInfo("DoubleValue", "REAL");
        public ColumnInfo      createTimestampMsColumn          = new ColumnInfo("CreateTimestamp_ms", "INTEGER");
        public ColumnInfo      actorIconColumn                  = new ColumnInfo("ActorIcon", "TEXT");
        public ColumnInfo      primaryDoneMsColumn              = new ColumnInfo("PrimaryDone_ms", "INTEGER");
        public ColumnInfo      secondaryDoneMsColumn            = new ColumnInfo("SecondaryDone_ms", "INTEGER");
        public ColumnInfo      tertiaryDoneMsColumn             = new ColumnInfo("TertiaryDone_ms", "INTEGER");
        public ColumnInfo      quaternaryDoneMsColumn           = new ColumnInfo("QuaternaryDone_ms", "INTEGER");
        public ColumnInfo      quinaryDoneMsColumn              = new ColumnInfo("QuinaryDone_ms", "INTEGER");
        public ColumnInfo      senaryDoneMsColumn               = new ColumnInfo("SenaryDone_ms", "INTEGER");
        public ColumnInfo      actorMemberNameColumn            = new ColumnInfo("ActorMemberName", "TEXT");
        public ColumnInfo      regGroupMemberIdColumn           = new ColumnInfo("RegGroupMemberID", "INTEGER");
        public ColumnInfo      objectRegGroupMemberIdColumn     = new ColumnInfo("ObjectRegGroupMemberID", "INTEGER");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");
        public ColumnInfo      fromTemplateIdColumn             = new ColumnInfo("FromTemplateID", "INTEGER");

        /**
         * One action on a task. The six *Done fields have columns of their own and also stand in,
         * as second choice, for the stage columns: primaryDone for Complete_ms, secondaryDone for
         * Start_ms, tertiaryDone for Cancel_ms, and quaternaryDone to senaryDone for Progress1_ms
         * to Progress3_ms. The label fields and the dirty and changed flags are never stored.
         */
        public class TaskAction extends RowBase {
            public String          photoString;
            public Long            completedMs;
            public Long            cancelledMs;
            public String          paintString;
            public Long            photoMs;
            public Long            stringMs;
            public Long            longMs;
            public Long            doubleMs;
            public Long            eventslot_ms;
            public String          actorlabel;
            public Long            estCompleteMs;
            public Boolean         dirty; // not stored
            public Long            actormember_id;
            public Long            startMs;
            public Long            progress1Ms;
            public Long            progress2Ms;
            public Long            progress3Ms;
            public String          actorphoto;
            public String          stringValue;
            public Long            longValue;
            public Double          doubleValue;
            public Long            created_ms;
            public String          actorIconKey;
            public String          startLabel; // not stored
            public String          progress1Label; // not stored
            public String          progress2Label; // not stored
            public String          progress3Label; // not stored
            public String          photoLabel; // not stored
            public String          stringLabel; // not stored
            public String          longLabel; // not stored
            public String          doubleLabel; // not stored
            public String          estCompleteLabel; // not stored
            public String          completeLabel; // not stored
            public String          cancelLabel; // not stored
            public boolean         changed; // not stored
            public Long            primaryDone;
            public Long            secondaryDone;
            public Long            tertiaryDone;
            public Long            quaternaryDone;
            public Long            quinaryDone;
            public Long            senaryDone;
            public String          actorName;
            public Long            actorTmmId;
            public Long            actorRegGroupMemberId;
            public Long            objectRegGroupMemberId;
            public Long            regGroupId;
            public Long            fromTemplateId;

            public TaskAction() {
            }

            /**
             * A stage label as shown on a button: the label, or "" when there is none.
             */
            public String label(String text) {
                return text == null ? "" : text;
            }
        }

        /**
         * Reads every column. ActorTMM_ID fills both actormember_id and actorTmmId, and the stage
         * labels stay null until loadDetails.
         */
        public TaskAction rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            TaskAction result = null;
            try {
                result = new TaskAction();
                result.rowId = readLong(idColumn, rs);
                result.photoString = readString(photoColumn, rs);
                result.completedMs = readLong(completeMsColumn, rs);
                result.cancelledMs = readLong(cancelMsColumn, rs);
                result.paintString = readString(paintColumn, rs);
                result.photoMs = readLong(photoMsColumn, rs);
                result.stringMs = readLong(stringMsColumn, rs);
                result.longMs = readLong(longMsColumn, rs);
                result.doubleMs = readLong(doubleMsColumn, rs);
                result.eventslot_ms = readLong(scheduledMsColumn, rs);
                result.actorlabel = readString(actorMemberLabelColumn, rs);
                result.estCompleteMs = readLong(estCompleteMsColumn, rs);
                result.actormember_id = readLong(actorTmmIdColumn, rs);
                result.startMs = readLong(startMsColumn, rs);
                result.progress1Ms = readLong(progress1MsColumn, rs);
                result.progress2Ms = readLong(progress2MsColumn, rs);
                result.progress3Ms = readLong(progress3MsColumn, rs);
                result.actorphoto = readString(actorPhotoColumn, rs);
                result.stringValue = readString(stringValueColumn, rs);
                result.longValue = readLong(longValueColumn, rs);
                result.doubleValue = readDouble(doubleValueColumn, rs);
                result.created_ms = readLong(createTimestampMsColumn, rs);
                result.actorIconKey = readString(actorIconColumn, rs);
                result.primaryDone = readLong(primaryDoneMsColumn, rs);
                result.secondaryDone = readLong(secondaryDoneMsColumn, rs);
                result.tertiaryDone = readLong(tertiaryDoneMsColumn, rs);
                result.quaternaryDone = readLong(quaternaryDoneMsColumn, rs);
                result.quinaryDone = readLong(quinaryDoneMsColumn, rs);
                result.senaryDone = readLong(senaryDoneMsColumn, rs);
                result.actorName = readString(actorMemberNameColumn, rs);
                result.actorTmmId = readLong(actorTmmIdColumn, rs);
                result.actorRegGroupMemberId = readLong(regGroupMemberIdColumn, rs);
                result.objectRegGroupMemberId = readLong(objectRegGroupMemberIdColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.fromTemplateId = readLong(fromTemplateIdColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Example: completedMs null and primaryDone 5000 store 5000 in both Complete_ms and
         * PrimaryDone_ms. With completedMs 4000, Complete_ms gets 4000 while PrimaryDone_ms keeps
         * 5000.
         */
        public ContentValues toContentValues(TaskAction row) {
            ContentValues values = new ContentValues();
            putString(values, photoColumn.columnName, row.photoString);
            putLong(values, completeMsColumn.columnName, firstLong(row.completedMs, row.primaryDone));
            putLong(values, cancelMsColumn.columnName, firstLong(row.cancelledMs, row.tertiaryDone));
            putString(values, paintColumn.columnName, row.paintString);
            putLong(values, photoMsColumn.columnName, row.photoMs);
            putLong(values, stringMsColumn.columnName, row.stringMs);
            putLong(values, longMsColumn.columnName, row.longMs);
            putLong(values, doubleMsColumn.columnName, row.doubleMs);
            putLong(values, scheduledMsColumn.columnName, row.eventslot_ms);
            putString(values, actorMemberLabelColumn.columnName, row.actorlabel);
            putLong(values, estCompleteMsColumn.columnName, row.estCompleteMs);
            putLong(values, actorTmmIdColumn.columnName, firstLong(row.actormember_id, row.actorTmmId));
            putLong(values, startMsColumn.columnName, firstLong(row.startMs, row.secondaryDone));
            putLong(values, progress1MsColumn.columnName, firstLong(row.progress1Ms, row.quaternaryDone));
            putLong(values, progress2MsColumn.columnName, firstLong(row.progress2Ms, row.quinaryDone));
            putLong(values, progress3MsColumn.columnName, firstLong(row.progress3Ms, row.senaryDone));
            putString(values, actorPhotoColumn.columnName, row.actorphoto);
            putString(values, stringValueColumn.columnName, row.stringValue);
            putLong(values, longValueColumn.columnName, row.longValue);
            // DoubleValue is REAL and goes through putDouble.
            putDouble(values, doubleValueColumn.columnName, row.doubleValue);
            putLong(values, createTimestampMsColumn.columnName, row.created_ms);
            putString(values, actorIconColumn.columnName, row.actorIconKey);
            putLong(values, primaryDoneMsColumn.columnName, row.primaryDone);
            putLong(values, secondaryDoneMsColumn.columnName, row.secondaryDone);
            putLong(values, tertiaryDoneMsColumn.columnName, row.tertiaryDone);
            putLong(values, quaternaryDoneMsColumn.columnName, row.quaternaryDone);
            putLong(values, quinaryDoneMsColumn.columnName, row.quinaryDone);
            putLong(values, senaryDoneMsColumn.columnName, row.senaryDone);
            putString(values, actorMemberNameColumn.columnName, row.actorName);
            putLong(values, regGroupMemberIdColumn.columnName, row.actorRegGroupMemberId);
            putLong(values, objectRegGroupMemberIdColumn.columnName, row.objectRegGroupMemberId);
            putLong(values, regGroupIdColumn.columnName, row.regGroupId);
            putLong(values, fromTemplateIdColumn.columnName, row.fromTemplateId);
            return values;
        }

        /**
         * insertRow keeps the new rowid, so the next saveAction on the same object updates instead
         * of inserting.
         */
        public Long insert(TaskAction row) {
            return insertRow(row, toContentValues(row));
        }

        public boolean update(TaskAction row) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.Update: ", "Lev_Sqlite", tag);
            try {
                result = updateValues(toContentValues(row), row.rowId);
                // dirty is cleared once the update call returns without throwing, whether or not a
                // row matched. After an exception, it keeps its value.
                row.dirty = false;
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Inserts a new action or updates a stored one.
         */
        public boolean saveAction(TaskAction row) {
            // A row never inserted has no rowId. A failed insert returns -1 and leaves rowId null,
            // so the next save tries to insert again.
            if (row.rowId == null) {
                return insert(row) > -1;
            }
            return update(row);
        }

        /**
         * This device's newest action on a task, or null.
         */
        public TaskAction findAction(TaskTemplateTable.TaskRecord task) {
            TaskAction result = null;
            // Without a task id or a known device there is nothing to match, so no query runs.
            if (task == null || task.id == null || app.myDevice == null || app.myDevice.deviceId == null) {
                return null;
            }
            // FromTemplateID is matched against the task's id field, and the newest action by
            // CreateTimestamp_ms is taken. Actions with a NULL creation time sort last in
            // descending order.
            Cursor rs = query(fromTemplateIdColumn.columnName + "=? AND " + actorTmmIdColumn.columnName + "=?",
                    new String[]{String.valueOf(task.id), String.valueOf(app.myDevice.deviceId)},
                    createTimestampMsColumn.columnName + " DESC", "1");
            if (rs.moveToFirst()) {
                result = rowFromCursor(rs);
            }
            rs.close();
            return result;
        }

        /**
         * Fills the actor's label, photo and icon from the group's members.
         */
        public void attachExtras(TaskAction row) {
            // actormember_id holds the actor's TMM_ID, which findDevice needs together with the
            // group.
            if (row.actormember_id == null) {
                return;
            }
            // A null regGroupId finds no member, which leaves the four fields as they were.
            MemberTable.MemberRow actor = memberTable.findDevice(row.regGroupId, row.actormember_id);
            if (actor != null) {
                // All four are overwritten whenever the member is found, nulls included.
                row.actorlabel = actor.label;
                row.actorName = actor.name;
                row.actorphoto = actor.photoPath;
                row.actorIconKey = actor.iconKey;
            }
        }

        /**
         * Fills the stage labels from the action's task.
         */
        public void loadDetails(TaskAction row) {
            if (row.fromTemplateId == null) {
                return;
            }
            // intValue keeps only the low 32 bits, so a FromTemplateID outside the int range is
            // looked up as a different number.
            TaskTemplateTable.TaskRecord task = taskTemplates.findById(row.fromTemplateId.intValue());
            if (task != null) {
                // The labels are copied onto the action object only. These fields are not stored,
                // so nothing is written back to L2Tasks.
                row.startLabel = task.startLabel;
                row.progress1Label = task.progress1Label;
                row.progress2Label = task.progress2Label;
                row.progress3Label = task.progress3Label;
                row.photoLabel = task.photoLabel;
                row.stringLabel = task.stringLabel;
                row.longLabel = task.longLabel;
                row.doubleLabel = task.doubleLabel;
                row.estCompleteLabel = task.estCompleteLabel;
                row.completeLabel = task.completeLabel;
                row.cancelLabel = task.cancelLabel;
            }
        }
    }


    /**
     * L2TaskTemplates: tasks and task templates of my groups.
     */
    public class TaskTemplateTable extends TableBase {
        {
            tableName = "L2TaskTemplates";
        }

        public String tag = "TaskTemplateTableClass";

        /**
         * Declaration order is the column order of L2TaskTemplates.
         */
        public ColumnInfo      flagsColumn                      = new ColumnInfo("Flags", "INTEGER");
        public ColumnInfo      durationMsColumn                 = new ColumnInfo("Duration_ms", "INTEGER");
        public ColumnInfo      startMsColumn                    = new ColumnInfo("Start_ms", "INTEGER");
        public ColumnInfo      cancelLabelColumn                = new ColumnInfo("CancelLabel", "TEXT");
        public ColumnInfo      actionFlagsColumn                = new ColumnInfo("ActionFlags", "INTEGER");
        public ColumnInfo      startLabelColumn                 = new ColumnInfo("StartLabel", "TEXT");
        public ColumnInfo      photoLabelColumn                 = new ColumnInfo("PhotoLabel", "TEXT");
        public ColumnInfo      finishLabelColumn                = new ColumnInfo("FinishLabel", "TEXT");
        public ColumnInfo      nearPlaceLabelColumn             = new ColumnInfo("NearPlaceLabel", "TEXT");
        public ColumnInfo      progress1LabelColumn             = new ColumnInfo("Progress1Label", "TEXT");
        public ColumnInfo      progress2LabelColumn             = new ColumnInfo("Progress2Label", "TEXT");
        public ColumnInfo      progress3LabelColumn             = new ColumnInfo("Progress3Label", "TEXT");
        public ColumnInfo      completeLabelColumn              = new ColumnInfo("CompleteLabel", "TEXT");
        public ColumnInfo      estCompleteLabelColumn           = new ColumnInfo("EstCompleteLabel", "TEXT");
        public ColumnInfo      signatureLabelColumn             = new ColumnInfo("SignatureLabel", "TEXT");
        public ColumnInfo      stringLabelColumn                = new ColumnInfo("StringLabel", "TEXT");
        public ColumnInfo      doubleLabelColumn                = new ColumnInfo("DoubleLabel", "TEXT");
        public ColumnInfo      longLabelColumn                  = new ColumnInfo("LongLabel", "TEXT");
        public ColumnInfo      endMsColumn                      = new ColumnInfo("End_ms", "INTEGER");
        public ColumnInfo      notesLabelColumn                 = new ColumnInfo("NotesLabel", "TEXT");
        public ColumnInfo      taskTemplateIdColumn             = new ColumnInfo("TaskTemplateID", "INTEGER");
        public ColumnInfo      fromPlaceNameColumn              = new ColumnInfo("FromPlaceName", "TEXT");
        public ColumnInfo      descriptionColumn                = new ColumnInfo("Description", "TEXT");
        public ColumnInfo      actorMemberLabelColumn           = new ColumnInfo("ActorMemberLabel", "TEXT");
        public ColumnInfo      objectMemberLabelColumn          = new ColumnInfo("ObjectMemberLabel", "TEXT");
        public ColumnInfo      taskNameColumn                   = new ColumnInfo("TaskName", "TEXT");
        public ColumnInfo      imageCaptureFileNameColumn       = new ColumnInfo("ImageCaptureFileName", "TEXT");
        public ColumnInfo      startPromptColumn                = new ColumnInfo("StartPrompt", "TEXT");
        public ColumnInfo      fromPlaceIdColumn                = new ColumnInfo("FromPlaceID", "INTEGER");
        public ColumnInfo      placeIdColumn                    = new ColumnInfo("PlaceID", "INTEGER");
        public ColumnInfo      statusDateColumn                 = new ColumnInfo("StatusDate", "TEXT");
        public ColumnInfo      cancelPromptColumn               = new ColumnInfo("CancelPrompt", "TEXT");
        public ColumnInfo      progress1PromptColumn            = new ColumnInfo("Progress1Prompt", "TEXT");
        public ColumnInfo      progress2PromptColumn            = new ColumnInfo("Progress2Prompt", "TEXT");
        public ColumnInfo      progress3PromptColumn            = new ColumnInfo("Progress3Prompt", "TEXT");
        public ColumnInfo      photoPromptColumn                = new ColumnInfo("PhotoPrompt", "TEXT");
        public ColumnInfo      stringPromptColumn               = new ColumnInfo("StringPrompt", "TEXT");
        public ColumnInfo      longPromptColumn                 = new ColumnInfo("LongPrompt", "TEXT");
        public ColumnInfo      toPlaceNameColumn                = new ColumnInfo("ToPlaceName", "TEXT");
        public ColumnInfo      taskPresetColumn                 = new ColumnInfo("TaskPreset", "INTEGER");
        public ColumnInfo      iconNameColumn                   = new ColumnInfo("IconName", "TEXT");
        public ColumnInfo      numberLabelColumn                = new ColumnInfo("NumberLabel", "TEXT");
        public ColumnInfo      cancelSmsFormatColumn            = new ColumnInfo("CancelSmsFormat", "TEXT");
        public ColumnInfo      startSmsFormatColumn             = new ColumnInfo("StartSmsFormat", "TEXT");
        public ColumnInfo      progress1SmsFormatColumn         = new ColumnInfo("Progress1SmsFormat", "TEXT");
        public ColumnInfo      progress2SmsFormatColumn         = new ColumnInfo("Progress2SmsFormat", "TEXT");
        public ColumnInfo      progress3SmsFormatColumn         = new ColumnInfo("Progress3SmsFormat", "TEXT");
        public ColumnInfo      doublePromptColumn               = new ColumnInfo("DoublePrompt", "TEXT");
        public ColumnInfo      placeSmsFormatColumn             = new ColumnInfo("PlaceSmsFormat", "TEXT");
        public ColumnInfo      estCompletePromptColumn          = new ColumnInfo("EstCompletePrompt", "TEXT");
        public ColumnInfo      labelCColumn                     = new ColumnInfo("LabelC", "TEXT");
        public ColumnInfo      labelDColumn                     = new ColumnInfo("LabelD", "TEXT");
        public ColumnInfo      extraSetting1Column              = new ColumnInfo("ExtraSetting1", "TEXT");
        public ColumnInfo      extraSetting2Column              = new ColumnInfo("ExtraSetting2", "TEXT");
        public ColumnInfo      extraSetting3Column              = new ColumnInfo("ExtraSetting3", "TEXT");
        public ColumnInfo      extraSetting4Column              = new ColumnInfo("ExtraSetting4", "TEXT");
        public ColumnInfo      extraSetting5Column              = new ColumnInfo("ExtraSetting5", "TEXT");
        public ColumnInfo      extraSetting6Column              = new ColumnInfo("ExtraSetting6", "TEXT");
        public ColumnInfo      extraSetting7Column              = new ColumnInfo("ExtraSetting7", "TEXT");
        public ColumnInfo      extraSetting8Column              = new ColumnInfo("ExtraSetting8", "TEXT");
        public ColumnInfo      extraSetting9Column              = new ColumnInfo("ExtraSetting9", "TEXT");
        public ColumnInfo      extraSetting10Column             = new ColumnInfo("ExtraSetting10", "TEXT");
        public ColumnInfo      scheduledMsColumn                = new ColumnInfo("Scheduled_ms", "INTEGER");
        public ColumnInfo      dueMsColumn                      = new ColumnInfo("Due_ms", "INTEGER");
        public ColumnInfo      photoColumn                      = new ColumnInfo("Photo", "TEXT");
        public ColumnInfo      altPhotoColumn                   = new ColumnInfo("AltPhoto", "TEXT");
        public ColumnInfo      startTimeColumn                  = new ColumnInfo("StartTime", "TEXT");
        public ColumnInfo      durationColumn                   = new ColumnInfo("Duration", "TEXT");
        public ColumnInfo      emojiCodeColumn                  = new ColumnInfo("EmojiCode", "TEXT");
        public ColumnInfo      actorMemberNameColumn            = new ColumnInfo("ActorMemberName", "TEXT");
        public ColumnInfo      objectMemberNameColumn           = new ColumnInfo("ObjectMemberName", "TEXT");
        public ColumnInfo      fromPlaceLabelColumn             = new ColumnInfo("FromPlaceLabel", "TEXT");
        public ColumnInfo      placeLabelColumn                 = new ColumnInfo("PlaceLabel", "TEXT");
        public ColumnInfo      placeNameColumn                  = new ColumnInfo("PlaceName", "TEXT");
        public ColumnInfo      warnAheadColumn                  = new ColumnInfo("WarnAhead", "INTEGER");
        public ColumnInfo      nextScheduledMsColumn            = new ColumnInfo("NextScheduled_ms", "INTEGER");
        public ColumnInfo      autoNotifyModeColumn             = new ColumnInfo("AutoNotifyMode", "INTEGER");
        public ColumnInfo      templateNameColumn               = new ColumnInfo("TemplateName", "TEXT");
        public ColumnInfo      estCompleteSmsFormatColumn       = new ColumnInfo("EstCompleteSmsFormat", "TEXT");
        public ColumnInfo      completePromptColumn             = new ColumnInfo("CompletePrompt", "TEXT");
        public ColumnInfo      completeSmsFormatColumn          = new ColumnInfo("CompleteSmsFormat", "TEXT");
        public ColumnInfo      fromPlaceDetailColumn            = new ColumnInfo("FromPlaceDetail", "TEXT");
        public ColumnInfo      toPlaceDetailColumn              = new ColumnInfo("ToPlaceDetail", "TEXT");
        public ColumnInfo      primaryKeyColumn                 = new ColumnInfo("PrimaryKey", "TEXT");
        public ColumnInfo      fromLatitudeColumn               = new ColumnInfo("FromLatitude", "REAL");
        public ColumnInfo      fromLongitudeColumn              = new ColumnInfo("FromLongitude", "REAL");
        public ColumnInfo      toLatitudeColumn                 = new ColumnInfo("ToLatitude", "REAL");
        public ColumnInfo      toLongitudeColumn                = new ColumnInfo("ToLongitude", "REAL");
        public ColumnInfo      createTimestampMsColumn          = new ColumnInfo("CreateTimestamp_ms", "INTEGER");
        public ColumnInfo      parentRefColumn                  = new ColumnInfo("ParentRef", "TEXT");
        public ColumnInfo      activeFlagColumn                 = new ColumnInfo("ActiveFlag", "INTEGER");
        public ColumnInfo      repeatMsColumn                   = new ColumnInfo("Repeat_ms", "INTEGER");
        public ColumnInfo      valuePromptColumn                = new ColumnInfo("ValuePrompt", "TEXT");
        public ColumnInfo      contactColumn                    = new ColumnInfo("Contact", "TEXT");
        public ColumnInfo      emailColumn                      = new ColumnInfo("Email", "TEXT");
        public ColumnInfo      extraFieldColumn                 = new ColumnInfo("ExtraField", "TEXT");
        public ColumnInfo      hasRestrictionsColumn            = new ColumnInfo("HasRestrictions", "INTEGER");
        public ColumnInfo      endTimeColumn                    = new ColumnInfo("EndTime", "TEXT");
        public ColumnInfo      imageFilePathColumn              = new ColumnInfo("ImageFilePath", "TEXT");
        public ColumnInfo      actorPhotoColumn                 = new ColumnInfo("ActorPhoto", "TEXT");
        public ColumnInfo      objectPhotoColumn                = new ColumnInfo("ObjectPhoto", "TEXT");
        public ColumnInfo      confirmPromptColumn              = new ColumnInfo("ConfirmPrompt", "TEXT");
        public ColumnInfo      snoozePromptColumn               = new ColumnInfo("SnoozePrompt", "TEXT");
        public ColumnInfo      systemPromptColumn               = new ColumnInfo("SystemPrompt", "TEXT");
        public ColumnInfo      detailsColumn                    = new ColumnInfo("Details", "TEXT");
        public ColumnInfo      endedTimestampMsColumn           = new ColumnInfo("EndedTimestamp_ms", "INTEGER");
        public ColumnInfo      completeTimestampMsColumn        = new ColumnInfo("CompleteTimestamp_ms", "INTEGER");
        public ColumnInfo      cancelTimestampMsColumn          = new ColumnInfo("CancelTimestamp_ms", "INTEGER");
        public ColumnInfo      paintColumn                      = new ColumnInfo("Paint", "TEXT");
        public ColumnInfo      actorTmmIdColumn                 = new ColumnInfo("ActorTMM_ID", "INTEGER");
        public ColumnInfo      photoDoneMsColumn                = new ColumnInfo("PhotoDone_ms", "INTEGER");
        public ColumnInfo      noteDoneMsColumn                 = new ColumnInfo("NoteDone_ms", "INTEGER");
        public ColumnInfo      valueDoneMsColumn                = new ColumnInfo("ValueDone_ms", "INTEGER");
        public ColumnInfo      doubleDoneMsColumn               = new ColumnInfo("DoubleDone_ms", "INTEGER");
        public ColumnInfo      adjustDoneMsColumn               = new ColumnInfo("AdjustDone_ms", "INTEGER");
        public ColumnInfo      objectRegGroupMemberIdColumn     = new ColumnInfo("ObjectRegGroupMemberID", "INTEGER");
        public ColumnInfo      objectIconColumn                 = new ColumnInfo("ObjectIcon", "TEXT");
        public ColumnInfo      actorRegGroupMemberIdColumn      = new ColumnInfo("ActorRegGroupMemberID", "INTEGER");
        public ColumnInfo      actorIconColumn                  = new ColumnInfo("ActorIcon", "TEXT");
        public ColumnInfo      primaryTimeMsColumn              = new ColumnInfo("PrimaryTime_ms", "INTEGER");
        public ColumnInfo      secondaryTimeMsColumn            = new ColumnInfo("SecondaryTime_ms", "INTEGER");
        public ColumnInfo      tertiaryTimeMsColumn             = new ColumnInfo("TertiaryTime_ms", "INTEGER");
        public ColumnInfo      quaternaryTimeMsColumn           = new ColumnInfo("QuaternaryTime_ms", "INTEGER");
        public ColumnInfo      quinaryTimeMsColumn              = new ColumnInfo("QuinaryTime_ms", "INTEGER");
        public ColumnInfo      senaryTimeMsColumn               = new ColumnInfo("SenaryTime_ms", "INTEGER");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");

        /**
         * One task or template. Many fields are names for one column: taskId, taskID, id and
         * templateId for TaskTemplateID; name, taskName and title for TaskName; scheduleMillis and
         * nextscheduled_ms for NextScheduled_ms. rowFromCursor fills all of them, and
         * toContentValues stores the first non-null in the order it lists.
         */
        public class TaskRecord extends RowBase {
            public Long            flags;
            public Long            durationMillis;
            public Long            startMillis;
            public String          cancelLabel;
            public Long            actionFlags;
            public String          startLabel;
            public String          photoLabel;
            public String          finishLabel;
            public String          nearPlaceLabel;
            public String          progress1Label;
            public String          progress2Label;
            public String          progress3Label;
            public String          completeLabel;
            public String          estCompleteLabel;
            public String          signatureLabel;
            public String          stringLabel;
            public String          doubleLabel;
            public String          longLabel;
            public Long            endMillis;
            public String          notesLabel;
            public Long            taskId;
            public String          fromPlaceName;
            public Long            startMs;
            public String          description;
            public String          actorMemberLabel;
            public String          objectMemberLabel;
            public String          name;
            public String          imageCaptureFileName;
            public String          startPrompt;
            public Long            fromPlaceID;
            public Long            placeID;
            public String          statusDate;
            public String          cancelPrompt;
            public String          progress1Prompt;
            public String          progress2Prompt;
            public String          progress3Prompt;
            public String          photoPrompt;
            public String          stringPrompt;
            public String          longPrompt;
            public String          toPlaceName;
            public Integer         presetId;
            public Long            durationMs;
            public String          iconName;
            public String          numberLabel;
            public Long            taskID;
            public String          cancelSmsFormat;
            public String          startSmsFormat;
            public String          progress1SmsFormat;
            public String          progress2SmsFormat;
            public String          progress3SmsFormat;
            public String          doublePrompt;
            public String          placeSmsFormat;
            public String          estCompletePrompt;
            public String          labelC;
            public String          labelD;
            public String          extraSetting1;
            public String          extraSetting2;
            public String          extraSetting3;
            public String          extraSetting4;
            public String          extraSetting5;
            public String          extraSetting6;
            public String          extraSetting7;
            public String          extraSetting8;
            public String          extraSetting9;
            public String          extraSetting10;
            public Long            scheduledMs;
            public Long            dueMs;
            public Long            id;
            public String          photo;
            public String          altPhoto;
            public String          startTime;
            public String          duration;
            public String          emojiCode;
            public String          actorMemberName;
            public String          objectMemberName;
            public String          fromPlaceLabel;
            public String          placeLabel;
            public String          placeName;
            public Boolean         warnAhead;
            public Long            scheduleMillis;
            public Long            autoNotifyMode;
            public String          templateName;
            public String          estCompleteSmsFormat;
            public String          completePrompt;
            public String          completeSmsFormat;
            public Long            fromPlaceId;
            public String          fromPlaceDetail;
            public Long            toPlaceId;
            public String          toPlaceDetail;
            public String          primaryKey;
            public Double          fromLatitude;
            public Double          fromLongitude;
            public Double          toLatitude;
            public Double          toLongitude;
            public Long            createdMs;
            public String          parentRef;
            public Long            activeFlag;
            public Long            repeatMs;
            public String          valuePrompt;
            public String          contact;
            public String          email;
            public String          extraField;
            public Long            hasRestrictions;
            public String          endTime;
            public String          imageFilePath;
            public String          taskName;
            public String          actorMemberImage;
            public String          objectMemberImage;
            public String          confirmPrompt;
            public String          snoozePrompt;
            public String          systemPrompt;
            public String          details;
            public Long            nextscheduled_ms;
            public Long            endedtimestamp_ms;
            public Long            completetimestamp_ms;
            public Long            canceltimestamp_ms;
            public Long            templateId;
            public String          actorlabel;
            public String          objectlabel;
            public String          title;
            public String          photoString;
            public String          paintString;
            public String          text;
            public String          emojikey;
            public Long            actormember_id;
            public String          actorphoto;
            public String          objectphoto;
            public Long            photoDoneMs;
            public Long            noteDoneMs;
            public Long            valueDoneMs;
            public Long            doubleDoneMs;
            public Long            adjustDoneMs;
            public Long            objectRegGroupMemberId;
            public String          objectLabel;
            public String          objectName;
            public String          objectPhoto;
            public String          objectIcon;
            public Long            actorTmmId;
            public Long            actorRegGroupMemberId;
            public String          actorLabel;
            public String          actorName;
            public String          actorPhoto;
            public String          actorIcon;
            public Long            completedTime;
            public Long            primaryTime;
            public Long            secondaryTime;
            public Long            tertiaryTime;
            public Long            quaternaryTime;
            public Long            quinaryTime;
            public Long            senaryTime;
            public Timestamp       updatedAt;
            public Timestamp       createdAt;
            public Long            enabled;
            public Long            regGroupId;

            public TaskRecord() {
            }

            /**
             * A field-by-field copy, rowId included.
             */
            @Override
            public TaskRecord clone() {
                // All fields are primitives or immutable values except updatedAt and createdAt.
                // These are Timestamps, and the copy shares them with the original. readValues is
                // not copied.
                TaskRecord result = new TaskRecord();
                result.rowId = rowId;
                result.flags = flags;
                result.durationMillis = durationMillis;
                result.startMillis = startMillis;
                result.cancelLabel = cancelLabel;
                result.actionFlags = actionFlags;
                result.startLabel = startLabel;
                result.photoLabel = photoLabel;
                result.finishLabel = finishLabel;
                result.nearPlaceLabel = nearPlaceLabel;
                result.progress1Label = progress1Label;
                result.progress2Label = progress2Label;
                result.progress3Label = progress3Label;
                result.completeLabel = completeLabel;
                result.estCompleteLabel = estCompleteLabel;
                result.signatureLabel = signatureLabel;
                result.stringLabel = stringLabel;
                result.doubleLabel = doubleLabel;
                result.longLabel = longLabel;
                result.endMillis = endMillis;
                result.notesLabel = notesLabel;
                result.taskId = taskId;
                result.fromPlaceName = fromPlaceName;
                result.startMs = startMs;
                result.description = description;
                result.actorMemberLabel = actorMemberLabel;
                result.objectMemberLabel = objectMemberLabel;
                result.name = name;
                result.imageCaptureFileName = imageCaptureFileName;
                result.startPrompt = startPrompt;
                result.fromPlaceID = fromPlaceID;
                result.placeID = placeID;
                result.statusDate = statusDate;
                result.cancelPrompt = cancelPrompt;
                result.progress1Prompt = progress1Prompt;
                result.progress2Prompt = progress2Prompt;
                result.progress3Prompt = progress3Prompt;
                result.photoPrompt = photoPrompt;
                result.stringPrompt = stringPrompt;
                result.longPrompt = longPrompt;
                result.toPlaceName = toPlaceName;
                result.presetId = presetId;
                result.durationMs = durationMs;
                result.iconName = iconName;
                result.numberLabel = numberLabel;
                result.taskID = taskID;
                result.cancelSmsFormat = cancelSmsFormat;
                result.startSmsFormat = startSmsFormat;
                result.progress1SmsFormat = progress1SmsFormat;
                result.progress2SmsFormat = progress2SmsFormat;
                result.progress3SmsFormat = progress3SmsFormat;
                result.doublePrompt = doublePrompt;
                result.placeSmsFormat = placeSmsFormat;
                result.estCompletePrompt = estCompletePrompt;
                result.labelC = labelC;
                result.labelD = labelD;
                result.extraSetting1 = extraSetting1;
                result.extraSetting2 = extraSetting2;
                result.extraSetting3 = extraSetting3;
                result.extraSetting4 = extraSetting4;
                result.extraSetting5 = extraSetting5;
                result.extraSetting6 = extraSetting6;
                result.extraSetting7 = extraSetting7;
                result.extraSetting8 = extraSetting8;
                result.extraSetting9 = extraSetting9;
                result.extraSetting10 = extraSetting10;
                result.scheduledMs = scheduledMs;
                result.dueMs = dueMs;
                result.id = id;
                result.photo = photo;
                result.altPhoto = altPhoto;
                result.startTime = startTime;
                result.duration = duration;
                result.emojiCode = emojiCode;
                result.actorMemberName = actorMemberName;
                result.objectMemberName = objectMemberName;
                result.fromPlaceLabel = fromPlaceLabel;
                result.placeLabel = placeLabel;
                result.placeName = placeName;
                result.warnAhead = warnAhead;
                result.scheduleMillis = scheduleMillis;
                result.autoNotifyMode = autoNotifyMode;
                result.templateName = templateName;
                result.estCompleteSmsFormat = estCompleteSmsFormat;
                result.completePrompt = completePrompt;
                result.completeSmsFormat = completeSmsFormat;
                result.fromPlaceId = fromPlaceId;
                result.fromPlaceDetail = fromPlaceDetail;
                result.toPlaceId = toPlaceId;
                result.toPlaceDetail = toPlaceDetail;
                result.primaryKey = primaryKey;
                result.fromLatitude = fromLatitude;
                result.fromLongitude = fromLongitude;
                result.toLatitude = toLatitude;
                result.toLongitude = toLongitude;
                result.createdMs = createdMs;
                result.parentRef = parentRef;
                result.activeFlag = activeFlag;
                result.repeatMs = repeatMs;
                result.valuePrompt = valuePrompt;
                result.contact = contact;
                result.email = email;
                result.extraField = extraField;
                result.hasRestrictions = hasRestrictions;
                result.endTime = endTime;
                result.imageFilePath = imageFilePath;
                result.taskName = taskName;
                result.actorMemberImage = actorMemberImage;
                result.objectMemberImage = objectMemberImage;
                result.confirmPrompt = confirmPrompt;
                result.snoozePrompt = snoozePrompt;
                result.systemPrompt = systemPrompt;
                result.details = details;
                result.nextscheduled_ms = nextscheduled_ms;
                result.endedtimestamp_ms = endedtimestamp_ms;
                result.completetimestamp_ms = completetimestamp_ms;
                result.canceltimestamp_ms = canceltimestamp_ms;
                result.templateId = templateId;
                result.actorlabel = actorlabel;
                result.objectlabel = objectlabel;
                result.title = title;
                result.photoString = photoString;
                result.paintString = paintString;
                result.text = text;
                result.emojikey = emojikey;
                result.actormember_id = actormember_id;
                result.actorphoto = actorphoto;
                result.objectphoto = objectphoto;
                result.photoDoneMs = photoDoneMs;
                result.noteDoneMs = noteDoneMs;
                result.valueDoneMs = valueDoneMs;
                result.doubleDoneMs = doubleDoneMs;
                result.adjustDoneMs = adjustDoneMs;
                result.objectRegGroupMemberId = objectRegGroupMemberId;
                result.objectLabel = objectLabel;
                result.objectName = objectName;
                result.objectPhoto = objectPhoto;
                result.objectIcon = objectIcon;
                result.actorTmmId = actorTmmId;
                result.actorRegGroupMemberId = actorRegGroupMemberId;
                result.actorLabel = actorLabel;
                result.actorName = actorName;
                result.actorPhoto = actorPhoto;
                result.actorIcon = actorIcon;
                result.completedTime = completedTime;
                result.primaryTime = primaryTime;
                result.secondaryTime = secondaryTime;
                result.tertiaryTime = tertiaryTime;
                result.quaternaryTime = quaternaryTime;
                result.quinaryTime = quinaryTime;
                result.senaryTime = senaryTime;
                result.updatedAt = updatedAt;
                result.createdAt = createdAt;
                result.enabled = enabled;
                result.regGroupId = regGroupId;
                return result;
            }

            /**
             * A stored record has a rowId.
             */
            public boolean isNew() {
                // A record filled by applyTo keeps the target's own rowId, so its isNew stays what
                // the target's was.
                return rowId == null;
            }

            /**
             * Copies this record's stored fields onto another record (the rowId stays).
             */
            public void applyTo(TaskRecord target) {
                // The rowId is saved first and put back last, so the bulk copy below cannot move
                // the target onto this record's row. The Timestamps are shared, not copied.
                Long targetRowId = target.rowId;
                target.flags = flags;
                target.durationMillis = durationMillis;
                target.startMillis = startMillis;
                target.cancelLabel = cancelLabel;
                target.actionFlags = actionFlags;
                target.startLabel = startLabel;
                target.photoLabel = photoLabel;
                target.finishLabel = finishLabel;
                target.nearPlaceLabel = nearPlaceLabel;
                target.progress1Label = progress1Label;
                target.progress2Label = progress2Label;
                target.progress3Label = progress3Label;
                target.completeLabel = completeLabel;
                target.estCompleteLabel = estCompleteLabel;
                target.signatureLabel = signatureLabel;
                target.stringLabel = stringLabel;
                target.doubleLabel = doubleLabel;
                target.longLabel = longLabel;
                target.endMillis = endMillis;
                target.notesLabel = notesLabel;
                target.taskId = taskId;
                target.fromPlaceName = fromPlaceName;
                target.startMs = startMs;
                target.description = description;
                target.actorMemberLabel = actorMemberLabel;
                target.objectMemberLabel = objectMemberLabel;
                target.name = name;
                target.imageCaptureFileName = imageCaptureFileName;
                target.startPrompt = startPrompt;
                target.fromPlaceID = fromPlaceID;
                target.placeID = placeID;
                target.statusDate = statusDate;
                target.cancelPrompt = cancelPrompt;
                target.progress1Prompt = progress1Prompt;
                target.progress2Prompt = progress2Prompt;
                target.progress3Prompt = progress3Prompt;
                target.photoPrompt = photoPrompt;
                target.stringPrompt = stringPrompt;
                target.longPrompt = longPrompt;
                target.toPlaceName = toPlaceName;
                target.presetId = presetId;
                target.durationMs = durationMs;
                target.iconName = iconName;
                target.numberLabel = numberLabel;
                target.taskID = taskID;
                target.cancelSmsFormat = cancelSmsFormat;
                target.startSmsFormat = startSmsFormat;
                target.progress1SmsFormat = progress1SmsFormat;
                target.progress2SmsFormat = progress2SmsFormat;
                target.progress3SmsFormat = progress3SmsFormat;
                target.doublePrompt = doublePrompt;
                target.placeSmsFormat = placeSmsFormat;
                target.estCompletePrompt = estCompletePrompt;
                target.labelC = labelC;
                target.labelD = labelD;
                target.extraSetting1 = extraSetting1;
                target.extraSetting2 = extraSetting2;
                target.extraSetting3 = extraSetting3;
                target.extraSetting4 = extraSetting4;
                target.extraSetting5 = extraSetting5;
                target.extraSetting6 = extraSetting6;
                target.extraSetting7 = extraSetting7;
                target.extraSetting8 = extraSetting8;
                target.extraSetting9 = extraSetting9;
                target.extraSetting10 = extraSetting10;
                target.scheduledMs = scheduledMs;
                target.dueMs = dueMs;
                target.id = id;
                target.photo = photo;
                target.altPhoto = altPhoto;
                target.startTime = startTime;
                target.duration = duration;
                target.emojiCode = emojiCode;
                target.actorMemberName = actorMemberName;
                target.objectMemberName = objectMemberName;
                target.fromPlaceLabel = fromPlaceLabel;
                target.placeLabel = placeLabel;
                target.placeName = placeName;
                target.warnAhead = warnAhead;
                target.scheduleMillis = scheduleMillis;
                target.autoNotifyMode = autoNotifyMode;
                target.templateName = templateName;
                target.estCompleteSmsFormat = estCompleteSmsFormat;
                target.completePrompt = completePrompt;
                target.completeSmsFormat = completeSmsFormat;
                target.fromPlaceId = fromPlaceId;
                target.fromPlaceDetail = fromPlaceDetail;
                target.toPlaceId = toPlaceId;
                target.toPlaceDetail = toPlaceDetail;
                target.primaryKey = primaryKey;
                target.fromLatitude = fromLatitude;
                target.fromLongitude = fromLongitude;
                target.toLatitude = toLatitude;
                target.toLongitude = toLongitude;
                target.createdMs = createdMs;
                target.parentRef = parentRef;
                target.activeFlag = activeFlag;
                target.repeatMs = repeatMs;
                target.valuePrompt = valuePrompt;
                target.contact = contact;
                target.email = email;
                target.extraField = extraField;
                target.hasRestrictions = hasRestrictions;
                target.endTime = endTime;
                target.imageFilePath = imageFilePath;
                target.taskName = taskName;
                target.actorMemberImage = actorMemberImage;
                target.objectMemberImage = objectMemberImage;
                target.confirmPrompt = confirmPrompt;
                target.snoozePrompt = snoozePrompt;
                target.systemPrompt = systemPrompt;
                target.details = details;
                target.nextscheduled_ms = nextscheduled_ms;
                target.endedtimestamp_ms = endedtimestamp_ms;
                target.completetimestamp_ms = completetimestamp_ms;
                target.canceltimestamp_ms = canceltimestamp_ms;
                target.templateId = templateId;
                target.actorlabel = actorlabel;
                target.objectlabel = objectlabel;
                target.title = title;
                target.photoString = photoString;
                target.paintString = paintString;
                target.text = text;
                target.emojikey = emojikey;
                target.actormember_id = actormember_id;
                target.actorphoto = actorphoto;
                target.objectphoto = objectphoto;
                target.photoDoneMs = photoDoneMs;
                target.noteDoneMs = noteDoneMs;
                target.valueDoneMs = valueDoneMs;
                target.doubleDoneMs = doubleDoneMs;
                target.adjustDoneMs = adjustDoneMs;
                target.objectRegGroupMemberId = objectRegGroupMemberId;
                target.objectLabel = objectLabel;
                target.objectName = objectName;
                target.objectPhoto = objectPhoto;
                target.objectIcon = objectIcon;
                target.actorTmmId = actorTmmId;
                target.actorRegGroupMemberId = actorRegGroupMemberId;
                target.actorLabel = actorLabel;
                target.actorName = actorName;
                target.actorPhoto = actorPhoto;
                target.actorIcon = actorIcon;
                target.completedTime = completedTime;
                target.primaryTime = primaryTime;
                target.secondaryTime = secondaryTime;
                target.tertiaryTime = tertiaryTime;
                target.quaternaryTime = quaternaryTime;
                target.quinaryTime = quinaryTime;
                target.senaryTime = senaryTime;
                target.updatedAt = updatedAt;
                target.createdAt = createdAt;
                target.enabled = enabled;
                target.regGroupId = regGroupId;
                // Restores the target's own row reference after the copy.
                target.rowId = targetRowId;
            }

            /**
             * A prompt or label as shown: the text, or "" when there is none.
             */
            public String formatText(String text) {
                return text == null ? "" : text;
            }

            public String labelFor(String text) {
                return formatText(text);
            }

            /**
             * 1 not scheduled, 2 scheduled for later, 3 due (its next time has come), 4 ended (since
             * its next time).
             */
            public int status() {
                // Examples with now at 1000: ended 100 and next 90 gives 4; ended 80 and next 90
                // gives 3, since 90 is not after now; next 5000 gives 2; next and ended both null
                // gives 1; ended set and next null gives 4. An end equal to the next time counts
                // as ended.
                if (endedtimestamp_ms != null && (nextscheduled_ms == null || endedtimestamp_ms >= nextscheduled_ms)) {
                    return 4;
                }
                if (nextscheduled_ms == null) {
                    return 1;
                }
                // The clock is read at each call, so the same record can move from 2 to 3 as time
                // passes.
                return nextscheduled_ms > logger.nowUtcMillis() ? 2 : 3;
            }

            public int getStatus() {
                return status();
            }

            /**
             * The task's status for a member (by TMM_ID): 0 when the member is not its actor.
             */
            public int roleFor(long tmmId) {
                // The Long is unboxed, so the ids are compared by value. A task with no actor
                // reports its status to every member.
                if (actormember_id != null && actormember_id != tmmId) {
                    return 0;
                }
                return status();
            }

            /**
             * A task with no next time is off.
             */
            public boolean isOff() {
                // Off whenever NextScheduled_ms is NULL, even for a task that has ended.
                return nextscheduled_ms == null;
            }

            public int getStatusCode() {
                return status();
            }

            public int getStatusCodeFor(Long memberId) {
                // A null member becomes 0, which gets a status only from a task whose actor is
                // null or 0.
                return roleFor(memberId == null ? 0L : memberId);
            }

            /**
             * A task switched off (Enabled 0).
             */
            public boolean isDisabled() {
                // Only a stored 0 disables a task; NULL counts as enabled.
                return enabled != null && enabled == 0L;
            }
        }

        /**
         * Reads each column into every alias. A NULL WarnAhead stays null, and TaskPreset is read
         * as an Integer. On an exception, the row is returned with the fields read so far.
         */
        public TaskRecord rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            TaskRecord result = null;
            try {
                result = new TaskRecord();
                result.rowId = readLong(idColumn, rs);
                result.flags = readLong(flagsColumn, rs);
                result.durationMillis = readLong(durationMsColumn, rs);
                result.startMillis = readLong(startMsColumn, rs);
                result.cancelLabel = readString(cancelLabelColumn, rs);
                result.actionFlags = readLong(actionFlagsColumn, rs);
                result.startLabel = readString(startLabelColumn, rs);
                result.photoLabel = readString(photoLabelColumn, rs);
                result.finishLabel = readString(finishLabelColumn, rs);
                result.nearPlaceLabel = readString(nearPlaceLabelColumn, rs);
                result.progress1Label = readString(progress1LabelColumn, rs);
                result.progress2Label = readString(progress2LabelColumn, rs);
                result.progress3Label = readString(progress3LabelColumn, rs);
                result.completeLabel = readString(completeLabelColumn, rs);
                result.estCompleteLabel = readString(estCompleteLabelColumn, rs);
                result.signatureLabel = readString(signatureLabelColumn, rs);
                result.stringLabel = readString(stringLabelColumn, rs);
                result.doubleLabel = readString(doubleLabelColumn, rs);
                result.longLabel = readString(longLabelColumn, rs);
                result.endMillis = readLong(endMsColumn, rs);
                result.notesLabel = readString(notesLabelColumn, rs);
                result.taskId = readLong(taskTemplateIdColumn, rs);
                result.fromPlaceName = readString(fromPlaceNameColumn, rs);
                result.startMs = readLong(startMsColumn, rs);
                result.description = readString(descriptionColumn, rs);
                result.actorMemberLabel = readString(actorMemberLabelColumn, rs);
                result.objectMemberLabel = readString(objectMemberLabelColumn, rs);
                result.name = readString(taskNameColumn, rs);
                result.imageCaptureFileName = readString(imageCaptureFileNameColumn, rs);
                result.startPrompt = readString(startPromptColumn, rs);
                result.fromPlaceID = readLong(fromPlaceIdColumn, rs);
                result.placeID = readLong(placeIdColumn, rs);
                result.statusDate = readString(statusDateColumn, rs);
                result.cancelPrompt = readString(cancelPromptColumn, rs);
                result.progress1Prompt = readString(progress1PromptColumn, rs);
                result.progress2Prompt = readString(progress2PromptColumn, rs);
                result.progress3Prompt = readString(progress3PromptColumn, rs);
                result.photoPrompt = readString(photoPromptColumn, rs);
                result.stringPrompt = readString(stringPromptColumn, rs);
                result.longPrompt = readString(longPromptColumn, rs);
                result.toPlaceName = readString(toPlaceNameColumn, rs);
                result.presetId = readInt(taskPresetColumn, rs);
                result.durationMs = readLong(durationMsColumn, rs);
                result.iconName = readString(iconNameColumn, rs);
                result.numberLabel = readString(numberLabelColumn, rs);
                result.taskID = readLong(taskTemplateIdColumn, rs);
                result.cancelSmsFormat = readString(cancelSmsFormatColumn, rs);
                result.startSmsFormat = readString(startSmsFormatColumn, rs);
                result.progress1SmsFormat = readString(progress1SmsFormatColumn, rs);
                result.progress2SmsFormat = readString(progress2SmsFormatColumn, rs);
                result.progress3SmsFormat = readString(progress3SmsFormatColumn, rs);
                result.doublePrompt = readString(doublePromptColumn, rs);
                result.placeSmsFormat = readString(placeSmsFormatColumn, rs);
                result.estCompletePrompt = readString(estCompletePromptColumn, rs);
                result.labelC = readString(labelCColumn, rs);
                result.labelD = readString(labelDColumn, rs);
                result.extraSetting1 = readString(extraSetting1Column, rs);
                result.extraSetting2 = readString(extraSetting2Column, rs);
                result.extraSetting3 = readString(extraSetting3Column, rs);
                result.extraSetting4 = readString(extraSetting4Column, rs);
                result.extraSetting5 = readString(extraSetting5Column, rs);
                result.extraSetting6 = readString(extraSetting6Column, rs);
                result.extraSetting7 = readString(extraSetting7Column, rs);
                result.extraSetting8 = readString(extraSetting8Column, rs);
                result.extraSetting9 = readString(extraSetting9Column, rs);
                result.extraSetting10 = readString(extraSetting10Column, rs);
                result.scheduledMs = readLong(scheduledMsColumn, rs);
                result.dueMs = readLong(dueMsColumn, rs);
                result.id = readLong(taskTemplateIdColumn, rs);
                result.photo = readString(photoColumn, rs);
                result.altPhoto = readString(altPhotoColumn, rs);
                result.startTime = readString(startTimeColumn, rs);
                result.duration = readString(durationColumn, rs);
                result.emojiCode = readString(emojiCodeColumn, rs);
                result.actorMemberName = readString(actorMemberNameColumn, rs);
                result.objectMemberName = readString(objectMemberNameColumn, rs);
                result.fromPlaceLabel = readString(fromPlaceLabelColumn, rs);
                result.placeLabel = readString(placeLabelColumn, rs);
                result.placeName = readString(placeNameColumn, rs);
                result.warnAhead = readBoolean(warnAheadColumn, rs);
                result.scheduleMillis = readLong(nextScheduledMsColumn, rs);
                result.autoNotifyMode = readLong(autoNotifyModeColumn, rs);
                result.templateName = readString(templateNameColumn, rs);
                result.estCompleteSmsFormat = readString(estCompleteSmsFormatColumn, rs);
                result.completePrompt = readString(completePromptColumn, rs);
                result.completeSmsFormat = readString(completeSmsFormatColumn, rs);
                result.fromPlaceId = readLong(fromPlaceIdColumn, rs);
                result.fromPlaceDetail = readString(fromPlaceDetailColumn, rs);
                result.toPlaceId = readLong(placeIdColumn, rs);
                result.toPlaceDetail = readString(toPlaceDetailColumn, rs);
                result.primaryKey = readString(primaryKeyColumn, rs);
                result.fromLatitude = readDouble(fromLatitudeColumn, rs);
                result.fromLongitude = readDouble(fromLongitudeColumn, rs);
                result.toLatitude = readDouble(toLatitudeColumn, rs);
                result.toLongitude = readDouble(toLongitudeColumn, rs);
                result.createdMs = readLong(createTimestampMsColumn, rs);
                result.parentRef = readString(parentRefColumn, rs);
                result.activeFlag = readLong(activeFlagColumn, rs);
                result.repeatMs = readLong(repeatMsColumn, rs);
                result.valuePrompt = readString(valuePromptColumn, rs);
                result.contact = readString(contactColumn, rs);
                result.email = readString(emailColumn, rs);
                result.extraField = readString(extraFieldColumn, rs);
                result.hasRestrictions = readLong(hasRestrictionsColumn, rs);
                result.endTime = readString(endTimeColumn, rs);
                result.imageFilePath = readString(imageFilePathColumn, rs);
                result.taskName = readString(taskNameColumn, rs);
                result.actorMemberImage = readString(actorPhotoColumn, rs);
                result.objectMemberImage = readString(objectPhotoColumn, rs);
                result.confirmPrompt = readString(confirmPromptColumn, rs);
                result.snoozePrompt = readString(snoozePromptColumn, rs);
                result.systemPrompt = readString(systemPromptColumn, rs);
                result.details = readString(detailsColumn, rs);
                result.nextscheduled_ms = readLong(nextScheduledMsColumn, rs);
                result.endedtimestamp_ms = readLong(endedTimestampMsColumn, rs);
                result.completetimestamp_ms = readLong(completeTimestampMsColumn, rs);
                result.canceltimestamp_ms = readLong(cancelTimestampMsColumn, rs);
                result.templateId = readLong(taskTemplateIdColumn, rs);
                result.actorlabel = readString(actorMemberLabelColumn, rs);
                result.objectlabel = readString(objectMemberLabelColumn, rs);
                result.title = readString(taskNameColumn, rs);
                result.photoString = readString(photoColumn, rs);
                result.paintString = readString(paintColumn, rs);
                result.text = readString(descriptionColumn, rs);
                result.emojikey = readString(iconNameColumn, rs);
                result.actormember_id = readLong(actorTmmIdColumn, rs);
                result.actorphoto = readString(actorPhotoColumn, rs);
                result.objectphoto = readString(objectPhotoColumn, rs);
                result.photoDoneMs = readLong(photoDoneMsColumn, rs);
                result.noteDoneMs = readLong(noteDoneMsColumn, rs);
                result.valueDoneMs = readLong(valueDoneMsColumn, rs);
                result.doubleDoneMs = readLong(doubleDoneMsColumn, rs);
                result.adjustDoneMs = readLong(adjustDoneMsColumn, rs);
                result.objectRegGroupMemberId = readLong(objectRegGroupMemberIdColumn, rs);
                result.objectLabel = readString(objectMemberLabelColumn, rs);
                result.objectName = readString(objectMemberNameColumn, rs);
                result.objectPhoto = readString(objectPhotoColumn, rs);
                result.objectIcon = readString(objectIconColumn, rs);
                result.actorTmmId = readLong(actorTmmIdColumn, rs);
                result.actorRegGroupMemberId = readLong(actorRegGroupMemberIdColumn, rs);
                result.actorLabel = readString(actorMemberLabelColumn, rs);
                result.actorName = readString(actorMemberNameColumn, rs);
                result.actorPhoto = readString(actorPhotoColumn, rs);
                result.actorIcon = readString(actorIconColumn, rs);
                result.completedTime = readLong(completeTimestampMsColumn, rs);
                result.primaryTime = readLong(primaryTimeMsColumn, rs);
                result.secondaryTime = readLong(secondaryTimeMsColumn, rs);
                result.tertiaryTime = readLong(tertiaryTimeMsColumn, rs);
                result.quaternaryTime = readLong(quaternaryTimeMsColumn, rs);
                result.quinaryTime = readLong(quinaryTimeMsColumn, rs);
                result.senaryTime = readLong(senaryTimeMsColumn, rs);
                // LastUpdate_ms and CreateTimestamp_ms are also read as Timestamps. createdMs
                // holds the same creation time as a Long.
                result.updatedAt = readTimestamp(lastUpdateMsColumn, rs);
                result.createdAt = readTimestamp(createTimestampMsColumn, rs);
                result.enabled = readLong(activeFlagColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Each shared column takes the first non-null field in the order listed, for example
         * TaskTemplateID from taskId, taskID, id, templateId. This table keeps no read baseline.
         */
        public ContentValues toContentValues(TaskRecord row) {
            ContentValues values = new ContentValues();
            putLong(values, flagsColumn.columnName, row.flags);
            putLong(values, durationMsColumn.columnName, firstLong(row.durationMillis, row.durationMs));
            putLong(values, startMsColumn.columnName, firstLong(row.startMillis, row.startMs));
            putString(values, cancelLabelColumn.columnName, row.cancelLabel);
            putLong(values, actionFlagsColumn.columnName, row.actionFlags);
            putString(values, startLabelColumn.columnName, row.startLabel);
            putString(values, photoLabelColumn.columnName, row.photoLabel);
            putString(values, finishLabelColumn.columnName, row.finishLabel);
            putString(values, nearPlaceLabelColumn.columnName, row.nearPlaceLabel);
            putString(values, progress1LabelColumn.columnName, row.progress1Label);
            putString(values, progress2LabelColumn.columnName, row.progress2Label);
            putString(values, progress3LabelColumn.columnName, row.progress3Label);
            putString(values, completeLabelColumn.columnName, row.completeLabel);
            putString(values, estCompleteLabelColumn.columnName, row.estCompleteLabel);
            putString(values, signatureLabelColumn.columnName, row.signatureLabel);
            putString(values, stringLabelColumn.columnName, row.stringLabel);
            putString(values, doubleLabelColumn.columnName, row.doubleLabel);
            putString(values, longLabelColumn.columnName, row.longLabel);
            putLong(values, endMsColumn.columnName, row.endMillis);
            putString(values, notesLabelColumn.columnName, row.notesLabel);
            // A record from createRecord sets none of these aliases, so TaskTemplateID is stored
            // as NULL until one of them is given a value.
            putLong(values, taskTemplateIdColumn.columnName, firstLong(row.taskId, row.taskID, row.id, row.templateId));
            putString(values, fromPlaceNameColumn.columnName, row.fromPlaceName);
            putString(values, descriptionColumn.columnName, firstString(row.description, row.text));
            putString(values, actorMemberLabelColumn.columnName, firstString(row.actorMemberLabel, row.actorlabel, row.actorLabel));
            putString(values, objectMemberLabelColumn.columnName, firstString(row.objectMemberLabel, row.objectlabel, row.objectLabel));
            putString(values, taskNameColumn.columnName, firstString(row.name, row.taskName, row.title));
            putString(values, imageCaptureFileNameColumn.columnName, row.imageCaptureFileName);
            putString(values, startPromptColumn.columnName, row.startPrompt);
            putLong(values, fromPlaceIdColumn.columnName, firstLong(row.fromPlaceID, row.fromPlaceId));
            putLong(values, placeIdColumn.columnName, firstLong(row.placeID, row.toPlaceId));
            putString(values, statusDateColumn.columnName, row.statusDate);
            putString(values, cancelPromptColumn.columnName, row.cancelPrompt);
            putString(values, progress1PromptColumn.columnName, row.progress1Prompt);
            putString(values, progress2PromptColumn.columnName, row.progress2Prompt);
            putString(values, progress3PromptColumn.columnName, row.progress3Prompt);
            putString(values, photoPromptColumn.columnName, row.photoPrompt);
            putString(values, stringPromptColumn.columnName, row.stringPrompt);
            putString(values, longPromptColumn.columnName, row.longPrompt);
            putString(values, toPlaceNameColumn.columnName, row.toPlaceName);
            putInt(values, taskPresetColumn.columnName, row.presetId);
            putString(values, iconNameColumn.columnName, firstString(row.iconName, row.emojikey));
            putString(values, numberLabelColumn.columnName, row.numberLabel);
            putString(values, cancelSmsFormatColumn.columnName, row.cancelSmsFormat);
            putString(values, startSmsFormatColumn.columnName, row.startSmsFormat);
            putString(values, progress1SmsFormatColumn.columnName, row.progress1SmsFormat);
            putString(values, progress2SmsFormatColumn.columnName, row.progress2SmsFormat);
            putString(values, progress3SmsFormatColumn.columnName, row.progress3SmsFormat);
            putString(values, doublePromptColumn.columnName, row.doublePrompt);
            putString(values, placeSmsFormatColumn.columnName, row.placeSmsFormat);
            putString(values, estCompletePromptColumn.columnName, row.estCompletePrompt);
            putString(values, labelCColumn.columnName, row.labelC);
            putString(values, labelDColumn.columnName, row.labelD);
            putString(values, extraSetting1Column.columnName, row.extraSetting1);
            putString(values, extraSetting2Column.columnName, row.extraSetting2);
            putString(values, extraSetting3Column.columnName, row.extraSetting3);
            putString(values, extraSetting4Column.columnName, row.extraSetting4);
            putString(values, extraSetting5Column.columnName, row.extraSetting5);
            putString(values, extraSetting6Column.columnName, row.extraSetting6);
            putString(values, extraSetting7Column.columnName, row.extraSetting7);
            putString(values, extraSetting8Column.columnName, row.extraSetting8);
            putString(values, extraSetting9Column.columnName, row.extraSetting9);
            putString(values, extraSetting10Column.columnName, row.extraSetting10);
            putLong(values, scheduledMsColumn.columnName, row.scheduledMs);
            putLong(values, dueMsColumn.columnName, row.dueMs);
            putString(values, photoColumn.columnName, firstString(row.photo, row.photoString));
            putString(values, altPhotoColumn.columnName, row.altPhoto);
            putString(values, startTimeColumn.columnName, row.startTime);
            putString(values, durationColumn.columnName, row.duration);
            putString(values, emojiCodeColumn.columnName, row.emojiCode);
            putString(values, actorMemberNameColumn.columnName, firstString(row.actorMemberName, row.actorName));
            putString(values, objectMemberNameColumn.columnName, firstString(row.objectMemberName, row.objectName));
            putString(values, fromPlaceLabelColumn.columnName, row.fromPlaceLabel);
            putString(values, placeLabelColumn.columnName, row.placeLabel);
            putString(values, placeNameColumn.columnName, row.placeName);
            // warnAhead is stored as 1, 0 or NULL.
            putBoolean(values, warnAheadColumn.columnName, row.warnAhead);
            putLong(values, nextScheduledMsColumn.columnName, firstLong(row.scheduleMillis, row.nextscheduled_ms));
            putLong(values, autoNotifyModeColumn.columnName, row.autoNotifyMode);
            putString(values, templateNameColumn.columnName, row.templateName);
            putString(values, estCompleteSmsFormatColumn.columnName, row.estCompleteSmsFormat);
            putString(values, completePromptColumn.columnName, row.completePrompt);
            putString(values, completeSmsFormatColumn.columnName, row.completeSmsFormat);
            putString(values, fromPlaceDetailColumn.columnName, row.fromPlaceDetail);
            putString(values, toPlaceDetailColumn.columnName, row.toPlaceDetail);
            putString(values, primaryKeyColumn.columnName, row.primaryKey);
            putDouble(values, fromLatitudeColumn.columnName, row.fromLatitude);
            putDouble(values, fromLongitudeColumn.columnName, row.fromLongitude);
            putDouble(values, toLatitudeColumn.columnName, row.toLatitude);
            putDouble(values, toLongitudeColumn.columnName, row.toLongitude);
            // createdMs wins over createdAt. A record built by createRecord has createdMs set to
            // its creation time.
            putLong(values, createTimestampMsColumn.columnName, firstLong(row.createdMs, msOf(row.createdAt)));
            putString(values, parentRefColumn.columnName, row.parentRef);
            // ActiveFlag takes activeFlag before enabled; rowFromCursor reads both from that
            // column.
            putLong(values, activeFlagColumn.columnName, firstLong(row.activeFlag, row.enabled));
            putLong(values, repeatMsColumn.columnName, row.repeatMs);
            putString(values, valuePromptColumn.columnName, row.valuePrompt);
            putString(values, contactColumn.columnName, row.contact);
            putString(values, emailColumn.columnName, row.email);
            putString(values, extraFieldColumn.columnName, row.extraField);
            putLong(values, hasRestrictionsColumn.columnName, row.hasRestrictions);
            putString(values, endTimeColumn.columnName, row.endTime);
            putString(values, imageFilePathColumn.columnName, row.imageFilePath);
            putString(values, actorPhotoColumn.columnName, firstString(row.actorMemberImage, row.actorphoto, row.actorPhoto));
            putString(values, objectPhotoColumn.columnName, firstString(row.objectMemberImage, row.objectphoto, row.objectPhoto));
            putString(values, confirmPromptColumn.columnName, row.confirmPrompt);
            putString(values, snoozePromptColumn.columnName, row.snoozePrompt);
            putString(values, systemPromptColumn.columnName, row.systemPrompt);
            putString(values, detailsColumn.columnName, row.details);
            putLong(values, endedTimestampMsColumn.columnName, row.endedtimestamp_ms);
            putLong(values, completeTimestampMsColumn.columnName, firstLong(row.completetimestamp_ms, row.completedTime));
            putLong(values, cancelTimestampMsColumn.columnName, row.canceltimestamp_ms);
            putString(values, paintColumn.columnName, row.paintString);
            putLong(values, actorTmmIdColumn.columnName, firstLong(row.actormember_id, row.actorTmmId));
            putLong(values, photoDoneMsColumn.columnName, row.photoDoneMs);
            putLong(values, noteDoneMsColumn.columnName, row.noteDoneMs);
            putLong(values, valueDoneMsColumn.columnName, row.valueDoneMs);
            putLong(values, doubleDoneMsColumn.columnName, row.doubleDoneMs);
            putLong(values, adjustDoneMsColumn.columnName, row.adjustDoneMs);
            putLong(values, objectRegGroupMemberIdColumn.columnName, row.objectRegGroupMemberId);
            putString(values, objectIconColumn.columnName, row.objectIcon);
            putLong(values, actorRegGroupMemberIdColumn.columnName, row.actorRegGroupMemberId);
            putString(values, actorIconColumn.columnName, row.actorIcon);
            putLong(values, primaryTimeMsColumn.columnName, row.primaryTime);
            putLong(values, secondaryTimeMsColumn.columnName, row.secondaryTime);
            putLong(values, tertiaryTimeMsColumn.columnName, row.tertiaryTime);
            putLong(values, quaternaryTimeMsColumn.columnName, row.quaternaryTime);
            putLong(values, quinaryTimeMsColumn.columnName, row.quinaryTime);
            putLong(values, senaryTimeMsColumn.columnName, row.senaryTime);
            // updatedAt is written as its milliseconds, and a null updatedAt clears LastUpdate_ms.
            putTimestamp(values, lastUpdateMsColumn.columnName, row.updatedAt);
            putLong(values, regGroupIdColumn.columnName, row.regGroupId);
            return values;
        }

        public Long insert(TaskRecord row) {
            return insertRow(row, toContentValues(row));
        }

        public boolean update(TaskRecord row) {
            return updateRow(row, toContentValues(row));
        }

        /**
         * Inserts a new record or updates a stored one.
         */
        public boolean saveTask(TaskRecord row) {
            // A failed insert leaves rowId null and returns false, so the next save tries to
            // insert again.
            if (row.rowId == null) {
                return insert(row) > -1;
            }
            return update(row);
        }

        /**
         * The record with this TaskTemplateID, or null.
         */
        public TaskRecord findById(int taskTemplateId) {
            TaskRecord result = null;
            // Binds the id as text and takes the first match. If a template id is stored twice,
            // whichever row SQLite returns first is used.
            Cursor rs = query(taskTemplateIdColumn.columnName + "=?", new String[]{String.valueOf(taskTemplateId)}, null, "1");
            if (rs.moveToFirst()) {
                result = rowFromCursor(rs);
            }
            rs.close();
            return result;
        }

        /**
         * A new, unsaved record of a group with its name, icon and preset.
         */
        public TaskRecord createRecord(LevActivity_Main.MobilityGroup group, String name, String iconName, int presetId) {
            // No rowId and no TaskTemplateID: the record is unsaved, and saveTask inserts it.
            TaskRecord row = new TaskRecord();
            row.regGroupId = group.groupId;
            row.name = name;
            row.iconName = iconName;
            row.presetId = presetId;
            row.flags = 0L;
            row.actionFlags = 0L;
            // The creation time comes from logger.nowUtcMillis.
            row.createdMs = logger.nowUtcMillis();
            return row;
        }

        /**
         * Moves a record to a group and sets its icon and preset.
         */
        public void updateRecord(TaskRecord row, LevActivity_Main.MobilityGroup group, String iconName, int presetId) {
            // Changes only the row object; the caller stores it with saveTask or update.
            row.regGroupId = group.groupId;
            row.iconName = iconName;
            row.presetId = presetId;
            // flags is filled only when unset, so existing flag bits survive a move to another
            // group.
            if (row.flags == null) {
                row.flags = 0L;
            }
        }

        /**
         * An unsaved preview of a preset task: the preset tiles hand on their caption as taskId,
         * the task's name, and their image as taskType, the task's icon.
         */
        public TaskRecord newTask(LevActivity_Main.MobilityGroup group, String taskId, String taskType, int presetId) {
            // Nothing is stored here; saveTask would insert the returned record.
            return createRecord(group, taskId, taskType, presetId);
        }
    }


    /**
     * L2StoryEvents: the story (event log) of my groups.
     */
    public class StoryEventTable extends TableBase {
        {
            tableName = "L2StoryEvents";
        }

        public String tag = "StoryEventTableClass";

        public List<StoryEventRow> cachedEvents = new ArrayList<>();

        /**
         * Declaration order is the column order of L2StoryEvents.
         */
        public ColumnInfo      memberLabelColumn                = new ColumnInfo("MemberLabel", "TEXT");
        public ColumnInfo      eventTextColumn                  = new ColumnInfo("EventText", "TEXT");
        public ColumnInfo      eventTimestampMsColumn           = new ColumnInfo("EventTimestamp_ms", "INTEGER");
        public ColumnInfo      authorNameColumn                 = new ColumnInfo("AuthorName", "TEXT");
        public ColumnInfo      descriptionColumn                = new ColumnInfo("Description", "TEXT");
        public ColumnInfo      percentColumn                    = new ColumnInfo("Percent", "INTEGER");
        public ColumnInfo      ackTimestampMsColumn             = new ColumnInfo("AckTimestamp_ms", "INTEGER");
        public ColumnInfo      eventTypeColumn                  = new ColumnInfo("EventType", "INTEGER");
        public ColumnInfo      objectMemberLabelColumn          = new ColumnInfo("ObjectMemberLabel", "TEXT");
        public ColumnInfo      durationMinsColumn               = new ColumnInfo("DurationMins", "INTEGER");
        public ColumnInfo      createTimestampMsColumn          = new ColumnInfo("CreateTimestamp_ms", "INTEGER");
        public ColumnInfo      taskIdColumn                     = new ColumnInfo("TaskID", "INTEGER");
        public ColumnInfo      objectRegGroupMemberIdColumn     = new ColumnInfo("ObjectRegGroupMemberID", "INTEGER");
        public ColumnInfo      senderNameColumn                 = new ColumnInfo("SenderName", "TEXT");
        public ColumnInfo      lastUpdateMsColumn               = new ColumnInfo("LastUpdate_ms", "INTEGER");
        public ColumnInfo      isAlertColumn                    = new ColumnInfo("IsAlert", "INTEGER");
        public ColumnInfo      chatIdColumn                     = new ColumnInfo("ChatID", "INTEGER");
        public ColumnInfo      myIdColumn                       = new ColumnInfo("MyID", "INTEGER");
        public ColumnInfo      codeColumn                       = new ColumnInfo("Code", "INTEGER");
        public ColumnInfo      timezoneColumn                   = new ColumnInfo("Timezone", "TEXT");
        public ColumnInfo      regGroupMemberIdColumn           = new ColumnInfo("RegGroupMemberID", "INTEGER");
        public ColumnInfo      placeIdColumn                    = new ColumnInfo("PlaceID", "INTEGER");
        public ColumnInfo      memberIconNameColumn             = new ColumnInfo("MemberIconName", "TEXT");
        public ColumnInfo      objectIconNameColumn             = new ColumnInfo("ObjectIconName", "TEXT");
        public ColumnInfo      placeLabelColumn                 = new ColumnInfo("PlaceLabel", "TEXT");
        public ColumnInfo      placeIconColumn                  = new ColumnInfo("PlaceIcon", "TEXT");
        public ColumnInfo      taskFlagColumn                   = new ColumnInfo("TaskFlag", "INTEGER");
        public ColumnInfo      memberIconColumn                 = new ColumnInfo("MemberIcon", "TEXT");
        public ColumnInfo      objectIconColumn                 = new ColumnInfo("ObjectIcon", "TEXT");
        public ColumnInfo      colourIndexColumn                = new ColumnInfo("ColourIndex", "INTEGER");
        public ColumnInfo      objectTmmIdColumn                = new ColumnInfo("ObjectTMM_ID", "INTEGER");
        public ColumnInfo      placeNameColumn                  = new ColumnInfo("PlaceName", "TEXT");
        public ColumnInfo      placeIconKeyColumn               = new ColumnInfo("PlaceIconKey", "TEXT");
        public ColumnInfo      tmmIdColumn                      = new ColumnInfo("TMM_ID", "INTEGER");
        public ColumnInfo      eventLogIdColumn                 = new ColumnInfo("EventLogID", "INTEGER");
        public ColumnInfo      contentColumn                    = new ColumnInfo("Content", "TEXT");
        public ColumnInfo      extraContentColumn               = new ColumnInfo("ExtraContent", "TEXT");
        public ColumnInfo      detailsColumn                    = new ColumnInfo("Details", "TEXT");
        public ColumnInfo      displayTextColumn                = new ColumnInfo("DisplayText", "TEXT");
        public ColumnInfo      extraTextColumn                  = new ColumnInfo("ExtraText", "TEXT");
        public ColumnInfo      extraInfoColumn                  = new ColumnInfo("ExtraInfo", "TEXT");
        public ColumnInfo      titleColumn                      = new ColumnInfo("Title", "TEXT");
        public ColumnInfo      durationMsColumn                 = new ColumnInfo("Duration_ms", "INTEGER");
        public ColumnInfo      isAutoGeneratedColumn            = new ColumnInfo("IsAutoGenerated", "INTEGER");
        public ColumnInfo      isReadColumn                     = new ColumnInfo("IsRead", "INTEGER");
        public ColumnInfo      linkedGroupIdColumn              = new ColumnInfo("LinkedGroupID", "INTEGER");
        public ColumnInfo      memberPhotoColumn                = new ColumnInfo("MemberPhoto", "TEXT");
        public ColumnInfo      ownIdColumn                      = new ColumnInfo("OwnID", "INTEGER");
        public ColumnInfo      sourceIdColumn                   = new ColumnInfo("SourceID", "INTEGER");
        public ColumnInfo      targetMemberKeyColumn            = new ColumnInfo("TargetMemberKey", "TEXT");
        public ColumnInfo      valueAColumn                     = new ColumnInfo("ValueA", "INTEGER");
        public ColumnInfo      valueBColumn                     = new ColumnInfo("ValueB", "INTEGER");
        public ColumnInfo      extraAColumn                     = new ColumnInfo("ExtraA", "INTEGER");
        public ColumnInfo      extraBColumn                     = new ColumnInfo("ExtraB", "INTEGER");
        public ColumnInfo      extraDColumn                     = new ColumnInfo("ExtraD", "INTEGER");
        public ColumnInfo      extraFColumn                     = new ColumnInfo("ExtraF", "INTEGER");
        public ColumnInfo      extraHColumn                     = new ColumnInfo("ExtraH", "INTEGER");
        public ColumnInfo      extraIColumn                     = new ColumnInfo("ExtraI", "INTEGER");
        public ColumnInfo      extraJColumn                     = new ColumnInfo("ExtraJ", "INTEGER");
        public ColumnInfo      extraKColumn                     = new ColumnInfo("ExtraK", "INTEGER");
        public ColumnInfo      extraUColumn                     = new ColumnInfo("ExtraU", "INTEGER");
        public ColumnInfo      extraXColumn                     = new ColumnInfo("ExtraX", "INTEGER");
        public ColumnInfo      extraYColumn                     = new ColumnInfo("ExtraY", "INTEGER");
        public ColumnInfo      extraZColumn                     = new ColumnInfo("ExtraZ", "INTEGER");
        public ColumnInfo      regGroupIdColumn                 = new ColumnInfo("RegGroupID", "INTEGER");

        /**
         * One story event. Many fields are names for one column, including Timestamp and Long
         * pairs for the same time, such as timestamp, eventMillis, eventTimeMs, eventTime and
         * sortTime for EventTimestamp_ms. id is the row's own _id, and eventId is EventLogID.
         */
        public class StoryEventRow extends RowBase {
            public String          actorName;
            public String          text;
            public Long            timeMs;
            public String          authorName;
            public String          reformedText;
            public Long            percent;
            public Long            ackTimestamp;
            public Long            eventType;
            public String          recipientName;
            public Timestamp       ackTime;
            public Long            durationMins;
            public String          memberName;
            public Timestamp       createTimestamp;
            public Long            taskId;
            public String          targetName;
            public Long            recipientId;
            public String          senderName;
            public Long            eventMillis;
            public Long            type;
            public Timestamp       timestamp;
            public Timestamp       lastUpdate;
            public Boolean         pushed;
            public Long            chatId;
            public Long            myId;
            public Long            id;
            public Long            eventCode;
            public String          description;
            public Long            eventTimeMs;
            public Long            code;
            public String          timezone;
            public Long            memberId;
            public Long            placeId;
            public String          memberIconName;
            public String          objectIconName;
            public String          placeLabel;
            public String          fromMemberLabel;
            public String          placeIcon;
            public Long            taskFlag;
            public String          memberIcon;
            public Long            objectMemberId;
            public String          objectIcon;
            public String          objectMemberLabel;
            public Long            colourIndex;
            public Long            toTmmId;
            public Long            memberKey;
            public Long            objectId;
            public String          objectName;
            public String          placeName;
            public String          placeIconKey;
            public String          eventText;
            public String          toMemberLabel;
            public Long            fromTmmId;
            public Timestamp       ackedAt;
            public Long            createTimestampMs;
            public Timestamp       eventTime;
            public Timestamp       sortTime;
            public Long            eventId;
            public Long            typeCode;
            public String          subjectName;
            public String          content;
            public String          extraContent;
            public String          details;
            public String          displayText;
            public String          extraText;
            public String          extraInfo;
            public String          title;
            public Long            durationMs;
            public Boolean         isAutoGenerated;
            public Boolean         isRead;
            public Long            linkedGroupId;
            public String          memberPhoto;
            public Long            ownId;
            public Long            sourceId;
            public Long            placeColour;
            public String          targetMemberKey;
            public Long            valueA;
            public Long            valueB;
            public Long            extraA;
            public Long            extraB;
            public Long            extraD;
            public Long            extraF;
            public Long            extraH;
            public Long            extraI;
            public Long            extraJ;
            public Long            extraK;
            public Long            extraU;
            public Long            extraX;
            public Long            extraY;
            public Long            extraZ;
            public Long            eventLogId;
            public Long            regGroupId;
            public Long            createdTime;
            public Long            updateTime;

            public StoryEventRow() {
            }
        }

        public StoryEventRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.rowFromCursor(rs): ", "Lev_Sqlite", tag);
            StoryEventRow result = null;
            try {
                result = new StoryEventRow();
                result.rowId = readLong(idColumn, rs);
                result.actorName = readString(memberLabelColumn, rs);
                result.text = readString(eventTextColumn, rs);
                result.timeMs = readLong(durationMinsColumn, rs); // the event's value: percent, minutes or a time
                result.authorName = readString(authorNameColumn, rs);
                result.reformedText = readString(eventTextColumn, rs);
                result.percent = readLong(percentColumn, rs);
                result.ackTimestamp = readLong(ackTimestampMsColumn, rs);
                result.eventType = readLong(eventTypeColumn, rs);
                result.recipientName = readString(objectMemberLabelColumn, rs);
                result.ackTime = readTimestamp(ackTimestampMsColumn, rs);
                result.durationMins = readLong(durationMinsColumn, rs);
                result.memberName = readString(memberLabelColumn, rs);
                result.createTimestamp = readTimestamp(createTimestampMsColumn, rs);
                result.taskId = readLong(taskIdColumn, rs);
                result.targetName = readString(objectMemberLabelColumn, rs);
                result.recipientId = readLong(objectRegGroupMemberIdColumn, rs);
                result.senderName = readString(senderNameColumn, rs);
                result.eventMillis = readLong(eventTimestampMsColumn, rs);
                result.type = readLong(eventTypeColumn, rs);
                result.timestamp = readTimestamp(eventTimestampMsColumn, rs);
                result.lastUpdate = readTimestamp(lastUpdateMsColumn, rs);
                // pushed is read from IsAlert.
                result.pushed = readBoolean(isAlertColumn, rs);
                result.chatId = readLong(chatIdColumn, rs);
                result.myId = readLong(myIdColumn, rs);
                // id duplicates rowId; both come from _id.
                result.id = readLong(idColumn, rs);
                result.eventCode = readLong(eventTypeColumn, rs);
                result.description = readString(descriptionColumn, rs);
                result.eventTimeMs = readLong(eventTimestampMsColumn, rs);
                result.code = readLong(codeColumn, rs);
                result.timezone = readString(timezoneColumn, rs);
                result.memberId = readLong(regGroupMemberIdColumn, rs);
                result.placeId = readLong(placeIdColumn, rs);
                result.memberIconName = readString(memberIconNameColumn, rs);
                result.objectIconName = readString(objectIconNameColumn, rs);
                result.placeLabel = readString(placeLabelColumn, rs);
                result.fromMemberLabel = readString(memberLabelColumn, rs);
                result.placeIcon = readString(placeIconColumn, rs);
                result.taskFlag = readLong(taskFlagColumn, rs);
                result.memberIcon = readString(memberIconColumn, rs);
                result.objectMemberId = readLong(objectRegGroupMemberIdColumn, rs);
                result.objectIcon = readString(objectIconColumn, rs);
                result.objectMemberLabel = readString(objectMemberLabelColumn, rs);
                result.colourIndex = readLong(colourIndexColumn, rs);
                result.toTmmId = readLong(objectTmmIdColumn, rs);
                result.memberKey = readLong(regGroupMemberIdColumn, rs);
                result.objectId = readLong(objectRegGroupMemberIdColumn, rs);
                result.objectName = readString(objectMemberLabelColumn, rs);
                result.placeName = readString(placeNameColumn, rs);
                result.placeIconKey = readString(placeIconKeyColumn, rs);
                result.eventText = readString(eventTextColumn, rs);
                result.toMemberLabel = readString(objectMemberLabelColumn, rs);
                result.fromTmmId = readLong(tmmIdColumn, rs);
                result.ackedAt = readTimestamp(ackTimestampMsColumn, rs);
                result.createTimestampMs = readLong(createTimestampMsColumn, rs);
                result.eventTime = readTimestamp(eventTimestampMsColumn, rs);
                result.sortTime = readTimestamp(eventTimestampMsColumn, rs);
                result.eventId = readLong(eventLogIdColumn, rs);
                result.typeCode = readLong(eventTypeColumn, rs);
                result.subjectName = readString(memberLabelColumn, rs);
                result.content = readString(contentColumn, rs);
                result.extraContent = readString(extraContentColumn, rs);
                result.details = readString(detailsColumn, rs);
                result.displayText = readString(displayTextColumn, rs);
                result.extraText = readString(extraTextColumn, rs);
                result.extraInfo = readString(extraInfoColumn, rs);
                result.title = readString(titleColumn, rs);
                result.durationMs = readLong(durationMsColumn, rs);
                result.isAutoGenerated = readBoolean(isAutoGeneratedColumn, rs);
                result.isRead = readBoolean(isReadColumn, rs);
                result.linkedGroupId = readLong(linkedGroupIdColumn, rs);
                result.memberPhoto = readString(memberPhotoColumn, rs);
                result.ownId = readLong(ownIdColumn, rs);
                result.sourceId = readLong(sourceIdColumn, rs);
                result.placeColour = readLong(colourIndexColumn, rs);
                result.targetMemberKey = readString(targetMemberKeyColumn, rs);
                result.valueA = readLong(valueAColumn, rs);
                result.valueB = readLong(valueBColumn, rs);
                result.extraA = readLong(extraAColumn, rs);
                result.extraB = readLong(extraBColumn, rs);
                result.extraD = readLong(extraDColumn, rs);
                result.extraF = readLong(extraFColumn, rs);
                result.extraH = readLong(extraHColumn, rs);
                result.extraI = readLong(extraIColumn, rs);
                result.extraJ = readLong(extraJColumn, rs);
                result.extraK = readLong(extraKColumn, rs);
                result.extraU = readLong(extraUColumn, rs);
                result.extraX = readLong(extraXColumn, rs);
                result.extraY = readLong(extraYColumn, rs);
                result.extraZ = readLong(extraZColumn, rs);
                result.eventLogId = readLong(eventLogIdColumn, rs);
                result.regGroupId = readLong(regGroupIdColumn, rs);
                result.createdTime = readLong(createTimestampMsColumn, rs);
                result.updateTime = readLong(lastUpdateMsColumn, rs);
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * There is no read baseline here, so each shared column takes the first non-null field.
         * Timestamps join the choice through msOf; for example, EventTimestamp_ms takes
         * eventMillis, then timestamp, eventTimeMs, eventTime and sortTime.
         */
        public ContentValues toContentValues(StoryEventRow row) {
            ContentValues values = new ContentValues();
            putString(values, memberLabelColumn.columnName, firstString(row.actorName, row.memberName, row.fromMemberLabel, row.subjectName));
            putString(values, eventTextColumn.columnName, firstString(row.text, row.eventText, row.reformedText));
            putLong(values, eventTimestampMsColumn.columnName, firstLong(row.eventMillis, msOf(row.timestamp), row.eventTimeMs, msOf(row.eventTime), msOf(row.sortTime)));
            putString(values, authorNameColumn.columnName, row.authorName);
            putString(values, descriptionColumn.columnName, row.description);
            putLong(values, percentColumn.columnName, row.percent);
            putLong(values, ackTimestampMsColumn.columnName, firstLong(row.ackTimestamp, msOf(row.ackTime), msOf(row.ackedAt)));
            putLong(values, eventTypeColumn.columnName, firstLong(row.eventType, row.type, row.eventCode, row.typeCode));
            putString(values, objectMemberLabelColumn.columnName, firstString(row.recipientName, row.targetName, row.objectMemberLabel, row.objectName, row.toMemberLabel));
            // DurationMins prefers durationMins over timeMs, the general value field that
            // rowFromCursor reads from the same column.
            putLong(values, durationMinsColumn.columnName, firstLong(row.durationMins, row.timeMs));
            // The Timestamp comes first here and createdTime last, so insert's default creation
            // time is used only when neither createTimestamp nor createTimestampMs is set.
            putLong(values, createTimestampMsColumn.columnName, firstLong(msOf(row.createTimestamp), row.createTimestampMs, row.createdTime));
            putLong(values, taskIdColumn.columnName, row.taskId);
            putLong(values, objectRegGroupMemberIdColumn.columnName, firstLong(row.recipientId, row.objectMemberId, row.objectId));
            putString(values, senderNameColumn.columnName, row.senderName);
            putLong(values, lastUpdateMsColumn.columnName, firstLong(msOf(row.lastUpdate), row.updateTime));
            // IsAlert is stored as 1, 0 or NULL; insert turns a null pushed into 0.
            putBoolean(values, isAlertColumn.columnName, row.pushed);
            putLong(values, chatIdColumn.columnName, row.chatId);
            putLong(values, myIdColumn.columnName, row.myId);
            putLong(values, codeColumn.columnName, row.code);
            putString(values, timezoneColumn.columnName, row.timezone);
            putLong(values, regGroupMemberIdColumn.columnName, firstLong(row.memberId, row.memberKey));
            putLong(values, placeIdColumn.columnName, row.placeId);
            putString(values, memberIconNameColumn.columnName, row.memberIconName);
            putString(values, objectIconNameColumn.columnName, row.objectIconName);
            putString(values, placeLabelColumn.columnName, row.placeLabel);
            putString(values, placeIconColumn.columnName, row.placeIcon);
            putLong(values, taskFlagColumn.columnName, row.taskFlag);
            putString(values, memberIconColumn.columnName, row.memberIcon);
            putString(values, objectIconColumn.columnName, row.objectIcon);
            putLong(values, colourIndexColumn.columnName, firstLong(row.colourIndex, row.placeColour));
            putLong(values, objectTmmIdColumn.columnName, row.toTmmId);
            putString(values, placeNameColumn.columnName, row.placeName);
            putString(values, placeIconKeyColumn.columnName, row.placeIconKey);
            putLong(values, tmmIdColumn.columnName, row.fromTmmId);
            putLong(values, eventLogIdColumn.columnName, firstLong(row.eventId, row.eventLogId));
            putString(values, contentColumn.columnName, row.content);
            putString(values, extraContentColumn.columnName, row.extraContent);
            putString(values, detailsColumn.columnName, row.details);
            putString(values, displayTextColumn.columnName, row.displayText);
            putString(values, extraTextColumn.columnName, row.extraText);
            putString(values, extraInfoColumn.columnName, row.extraInfo);
            putString(values, titleColumn.columnName, row.title);
            putLong(values, durationMsColumn.columnName, row.durationMs);
            putBoolean(values, isAutoGeneratedColumn.columnName, row.isAutoGenerated);
            putBoolean(values, isReadColumn.columnName, row.isRead);
            putLong(values, linkedGroupIdColumn.columnName, row.linkedGroupId);
            putString(values, memberPhotoColumn.columnName, row.memberPhoto);
            putLong(values, ownIdColumn.columnName, row.ownId);
            putLong(values, sourceIdColumn.columnName, row.sourceId);
            putString(values, targetMemberKeyColumn.columnName, row.targetMemberKey);
            putLong(values, valueAColumn.columnName, row.valueA);
            putLong(values, valueBColumn.columnName, row.valueB);
            putLong(values, extraAColumn.columnName, row.extraA);
            putLong(values, extraBColumn.columnName, row.extraB);
            putLong(values, extraDColumn.columnName, row.extraD);
            putLong(values, extraFColumn.columnName, row.extraF);
            putLong(values, extraHColumn.columnName, row.extraH);
            putLong(values, extraIColumn.columnName, row.extraI);
            putLong(values, extraJColumn.columnName, row.extraJ);
            putLong(values, extraKColumn.columnName, row.extraK);
            putLong(values, extraUColumn.columnName, row.extraU);
            putLong(values, extraXColumn.columnName, row.extraX);
            putLong(values, extraYColumn.columnName, row.extraY);
            putLong(values, extraZColumn.columnName, row.extraZ);
            putLong(values, regGroupIdColumn.columnName, row.regGroupId);
            return values;
        }

        /**
         * Inserts the event and returns the new rowid, or -1. A row with no create time gets
         * the time now; with stamp set (or no last update time), its last update time is the
         * time now as well. An event not marked as an alert is stored as not an alert.
         */
        public Long insert(StoryEventRow row, boolean stamp) {
            // -1 is also what the caller gets when an exception is caught and logged.
            Long result = -1L;
            String thisActionString = String.format(app.locale, "%s.%s.Insert: ", "Lev_Sqlite", tag);
            try {
                // One clock reading serves every default, so the creation and update stamps of a
                // new event are equal.
                long nowMs = logger.nowUtcMillis();
                // Only createTimestamp and createdTime are checked. A row carrying only
                // createTimestampMs still gets createdTime, but toContentValues prefers
                // createTimestampMs, so its own time is kept. Example: all three null and now at
                // 7000 gives CreateTimestamp_ms 7000.
                if (row.createTimestamp == null && row.createdTime == null) {
                    row.createdTime = nowMs;
                }
                // With stamp set, both update fields become now and replace any earlier time;
                // without it, they are filled only when both are missing.
                if (stamp || (row.updateTime == null && row.lastUpdate == null)) {
                    row.updateTime = nowMs;
                    row.lastUpdate = new Timestamp(nowMs);
                }
                if (row.pushed == null) {
                    row.pushed = false;
                }
                // The defaults are written onto the caller's row object as well as stored.
                result = insertValues(toContentValues(row));
                // A failed insert leaves rowId null.
                row.rowId = result > -1 ? result : null;
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * The where's group part, one '?' per id of groupIds(regGroupIds).
         */
        public String groupsWhere(String regGroupIds) {
            // null counts every group; an empty list counts none.
            if (regGroupIds == null) {
                return "";
            }
            if (regGroupIds.trim().length() == 0) {
                // "AND 0" is always false, so an empty list matches no row, and groupIds gives no
                // arguments to go with it.
                return " AND 0";
            }
            // Example: "3, 7" gives " AND RegGroupID IN (?,?)", and groupIds gives {"3", "7"}. The
            // caller has to pass the same string to both methods so that the number of '?' and of
            // arguments agree.
            StringBuilder where = new StringBuilder(" AND " + regGroupIdColumn.columnName + " IN (");
            // The list is parsed here only to count the ids. A malformed id throws
            // NumberFormatException before any SQL runs.
            int count = groupIds(regGroupIds).length;
            for (int i = 0; i < count; i++) {
                where.append(i == 0 ? "?" : ",?");
            }
            where.append(")");
            return where.toString();
        }

        /**
         * The ids of comma separated RegGroupIDs, as arguments for groupsWhere's '?' (none for null or empty).
         */
        public String[] groupIds(String regGroupIds) {
            if (regGroupIds == null || regGroupIds.trim().length() == 0) {
                return new String[0];
            }
            // split drops trailing empty strings, so "3,7," gives two ids, while an empty entry in
            // the middle, as in "3,,7", fails to parse.
            String[] ids = regGroupIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                // Parsing and printing again normalises each id, so " 007" becomes "7", and
                // anything that is not a whole number is rejected.
                ids[i] = String.valueOf(Long.parseLong(ids[i].trim()));
            }
            return ids;
        }

        /**
         * Unacknowledged events of the given groups (comma separated RegGroupIDs, null for all).
         */
        public int countNewEvents(String regGroupIds) {
            // Example: "4" runs count("AckTimestamp_ms IS NULL AND RegGroupID IN (?)", {"4"});
            // null counts every unacknowledged event.
            return count(ackTimestampMsColumn.columnName + " IS NULL" + groupsWhere(regGroupIds), groupIds(regGroupIds)).intValue();
        }

        /**
         * Unacknowledged alerts of the given groups (comma separated RegGroupIDs, null for all).
         */
        public int countAlerts(String regGroupIds) {
            // IsAlert<>0 leaves out rows whose IsAlert is NULL as well as those with 0.
            return count(ackTimestampMsColumn.columnName + " IS NULL AND " + isAlertColumn.columnName + "<>0" + groupsWhere(regGroupIds), groupIds(regGroupIds)).intValue();
        }

        /**
         * Unacknowledged alerts of one group.
         */
        public Long countEvents(Long regGroupId) {
            // Same filter as countAlerts, for one group bound directly; a null group matches
            // nothing.
            return DatabaseUtils.queryNumEntries(db, tableName,
                    ackTimestampMsColumn.columnName + " IS NULL AND " + isAlertColumn.columnName + "<>0 AND " + regGroupIdColumn.columnName + "=?",
                    new String[]{String.valueOf(regGroupId)});
        }

        /**
         * Unacknowledged events of one group.
         */
        public int countUnacked(Long regGroupId) {
            // queryNumEntries returns a long, and the cast keeps its low 32 bits.
            return (int) DatabaseUtils.queryNumEntries(db, tableName,
                    ackTimestampMsColumn.columnName + " IS NULL AND " + regGroupIdColumn.columnName + "=?",
                    new String[]{String.valueOf(regGroupId)});
        }

        /**
         * The member id under which this device's events of a group are stored, or null.
         */
        public Long findMemberId(Long regGroupId) {
            if (app.myDevice == null || app.myDevice.deviceId == null) {
                return null;
            }
            // deviceId is unboxed to the long findMemberId takes, after the null check.
            return memberTable.findMemberId(regGroupId, app.myDevice.deviceId);
        }

        /**
         * Sets the acknowledgement time of one event (by _id). True when a row changed.
         */
        public boolean updateAck(Long rowId, Long eventLogId, Long ackTimestampMs, String ackBy) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.UpdateAck: ", "Lev_Sqlite", tag);
            try {
                ContentValues values = new ContentValues();
                // A null time is written as NULL, which marks the event unacknowledged again.
                putLong(values, ackTimestampMsColumn.columnName, ackTimestampMs);
                // The row id wins when both ids are given. With neither, nothing runs and false is
                // returned.
                if (rowId != null) {
                    result = updateValues(values, rowId);
                } else if (eventLogId != null) {
                    // Matched by EventLogID, so every stored copy of that event is changed.
                    result = db.update(tableName, values, eventLogIdColumn.columnName + "=?", new String[]{String.valueOf(eventLogId)}) > 0;
                }
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }
            return result;
        }

        /**
         * Acknowledges, at ackTimestampMs, the unacknowledged events of a group (all groups for
         * a null id) created up to upToMs (no limit for null). True when a row changed.
         */
        public boolean ackEvents(Long regGroupMemberId, Long regGroupId, Long ackTimestampMs, Long upToMs) {
            // Only events still unacknowledged are touched, so an existing acknowledgement time is
            // never overwritten.
            StringBuilder where = new StringBuilder(ackTimestampMsColumn.columnName + " IS NULL");
            ArrayList<String> args = new ArrayList<>();
            // Each filter is added together with its argument, in the same order. For example,
            // group 4 and upToMs 9000 give "AckTimestamp_ms IS NULL AND RegGroupID=? AND
            // CreateTimestamp_ms<=?" with {"4", "9000"}. A null member leaves members unfiltered.
            if (regGroupId != null) {
                where.append(" AND " + regGroupIdColumn.columnName + "=?");
                args.add(String.valueOf(regGroupId));
            }
            if (regGroupMemberId != null) {
                where.append(" AND " + regGroupMemberIdColumn.columnName + "=?");
                args.add(String.valueOf(regGroupMemberId));
            }
            // With a limit, events whose CreateTimestamp_ms is NULL stay unacknowledged, since
            // NULL<=x is not true.
            if (upToMs != null) {
                where.append(" AND " + createTimestampMsColumn.columnName + "<=?");
                args.add(String.valueOf(upToMs));
            }
            ContentValues values = new ContentValues();
            putLong(values, ackTimestampMsColumn.columnName, ackTimestampMs);
            // Exceptions are not caught here; they reach the caller.
            return db.update(tableName, values, where.toString(), args.toArray(new String[0])) > 0;
        }

        /**
         * Acknowledges, now, the events of a group up to and including a row (_id), the newest
         * one its notification showed.
         */
        public int ackUpTo(long regGroupId, long maxEventLogId) {
            ContentValues values = new ContentValues();
            // The acknowledgement time is the time of this call.
            putLong(values, ackTimestampMsColumn.columnName, logger.nowUtcMillis());
            // Compares _id, the local row id, with maxEventLogId. Rowids grow as rows are
            // inserted, so events added after the notification normally lie above the limit and
            // stay new. Returns how many rows were acknowledged.
            return db.update(tableName, values,
                    ackTimestampMsColumn.columnName + " IS NULL AND " + regGroupIdColumn.columnName + "=? AND " + idColumn.columnName + "<=?",
                    new String[]{String.valueOf(regGroupId), String.valueOf(maxEventLogId)});
        }

        /**
         * Deletes the events of a group (all groups for null) and member (all for null) created
         * before olderThanMs. nowMs is the time of the call, logged.
         */
        public int deleteOlderThan(Long regGroupId, Long regGroupMemberId, long nowMs, long olderThanMs) {
            // Strictly older: an event created exactly at olderThanMs stays, and rows with a NULL
            // creation time are never deleted.
            StringBuilder where = new StringBuilder(createTimestampMsColumn.columnName + "<?");
            ArrayList<String> args = new ArrayList<>();
            // The cut-off is the first argument because it fills the first '?' of the where.
            args.add(String.valueOf(olderThanMs));
            if (regGroupId != null) {
                where.append(" AND " + regGroupIdColumn.columnName + "=?");
                args.add(String.valueOf(regGroupId));
            }
            if (regGroupMemberId != null) {
                where.append(" AND " + regGroupMemberIdColumn.columnName + "=?");
                args.add(String.valueOf(regGroupMemberId));
            }
            // Not caught; a failure reaches the caller before the log line is written.
            int result = db.delete(tableName, where.toString(), args.toArray(new String[0]));
            // nowMs is used only here, in the log text.
            logger.log(String.format(app.locale, "Delete %s older than %d at %d (%d rows deleted)", tableName, olderThanMs, nowMs, result));
            return result;
        }

        /**
         * The newest 100 events, newest first.
         */
        public List<StoryEventRow> loadEvents() {
            List<StoryEventRow> result = new ArrayList<>();
            String thisActionString = String.format(app.locale, "%s.%s.LoadEvents: ", "Lev_Sqlite", tag);
            Cursor rs = null;
            try {
                // No where clause: events of every group, the newest 100 by event time, newest
                // first.
                rs = query(null, eventTimestampMsColumn.columnName + " DESC", "100");
                while (rs.moveToNext()) {
                    // Each row is added as returned, partly filled if one of its columns failed to
                    // read.
                    result.add(rowFromCursor(rs));
                }
            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            } finally {
                if (rs != null) {
                    // Closed in finally, so the cursor is released even after a failed read.
                    rs.close();
                }
            }
            return result;
        }
    }
}
