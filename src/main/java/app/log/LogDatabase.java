/*
 * Stores an app's location fixes, motion summaries and system messages in a local SQLite database
 * and reads them back as typed row objects. The outer object owns one shared SQLiteDatabase
 * handle, which is opened through the nested open helper. Every table object reads and writes
 * through that handle. Each table object lists its columns as ColumnInfo entries that both build
 * the CREATE TABLE text and map fields into ContentValues on insert. Reads go through a table's
 * query(), which resolves column indexes on the returned cursor, and then through rowFromCursor,
 * which turns the current cursor row into a row object. Errors are mostly caught and logged
 * through the ActionLog rather than thrown.
 */
package app.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import app.log.ActionLog.MotionMonitor.DeviceStatus;

import java.sql.Timestamp;

public class LogDatabase {
    /**
     * Owning application object. Supplies the Android context, the formatting locale,
     * privacyGroups, tmmInfo and logException, and every inner class reaches it through the
     * enclosing instance.
     */
    public ActionLog app;

    /**
     * Time and logging helper taken from app. Besides log(), it supplies the ISO/UTC formatting
     * and "now" values written into timestamp and LogID columns.
     */
    public DateTimeHelper logger;

    /**
     * Single handle shared by all table objects. The constructor sets it, and so do the helper
     * callbacks, which run inside getWritableDatabase before it returns. It stays unset if both
     * open attempts throw.
     */
    public SQLiteDatabase database;

    /**
     * Field initializers run before the constructor body, so every table descriptor exists before
     * DbHelper's onCreate/onUpgrade callbacks use them to build or drop tables.
     */
    public TorreniaAppTable         appTable            = new TorreniaAppTable();
    public RegistrationTable        registrationTable   = new RegistrationTable();
    public DriverDetailsTable       driverDetailsTable  = new DriverDetailsTable();
    public DepotsTable              depotsTable         = new DepotsTable();
    public GeoZonesTable            geoZonesTable       = new GeoZonesTable();
    public GpsDeviceTable           gpsDeviceTable      = new GpsDeviceTable();
    public LocationLogTable         locationTable       = new LocationLogTable();
    public MotionLogTable           motionTable         = new MotionLogTable();
    public SystemLogTable           systemTable         = new SystemLogTable();


    /**
     * Wires the logger, then opens the database. A failure is logged through app.logException
     * instead of being thrown, so a caller receives an object whose database may be null.
     */
    public LogDatabase(ActionLog app) {
        String thisActionString = "LevLib_Sqlite" + " NEW: ";
        try {
            this.app = app;
            logger = app.dateTimeHelper;

            logger.log(thisActionString);

            // Creating the helper does not touch the file yet. Opening happens on the first
            // getWritableDatabase call below.
            DbHelper myHelper = new DbHelper(app.getApplicationContext());
            logger.log(thisActionString + "MyDbHelper ok");
            try {
                // getWritableDatabase runs onCreate (new file) or onUpgrade/onDowngrade (stored
                // version differs), then onOpen, before returning. Those callbacks have already
                // set the database field by the time this assignment repeats it.
                database = myHelper.getWritableDatabase();
            } catch (Exception initEx) {
                logger.log(String.format(app.locale, "%s MyDbHelper.getWritableDatabase(); first try Exception: %s", thisActionString, initEx.getMessage()));

                // A single retry after the first failure. If this call throws too, the outer catch
                // logs it and construction ends without a usable handle.
                database = myHelper.getWritableDatabase();
            }
            logger.log(thisActionString + "myDB ok");
        } catch (Exception ex) {
            // Catches failures from the logger wiring and from both open attempts alike.
            app.logException(thisActionString, ex, null);
        }
    }


    /**
     * Open helper for the database file. Its callbacks keep the outer database field pointing at
     * the handle SQLite passes in, because the table helpers they call (dropTable, execSQL) use
     * that field rather than a parameter.
     */
    public class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Arguments are the file name, the default cursor factory (null) and the schema
            // version. When the version stored in the file differs from this value, the library
            // calls onUpgrade or onDowngrade, and both drop and rebuild the log tables.
            super(context, "LevLib.db", null, 51);
        }

        /**
         * Called after any create or upgrade and on every open. It re-points the shared field at
         * the handle being opened.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            String thisActionString = String.format(app.locale, "%s.%s.onOpen: ", "LevLib_Sqlite", "LevDriverDbHelper");
            try {
                database = db;
            } catch (Exception ex) {
                logger.log(String.format(app.locale, "%s Exception: %s", thisActionString, ex.getMessage()));
            }
        }

        /**
         * Builds and runs CREATE TABLE statements for only LocationLog, MotionLog and SystemLog.
         * The column names come from the table descriptors' ColumnInfo entries, so renaming a
         * column there changes the schema text. Existing files keep the old names unless the
         * version number changes.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Must be set first, because the execSQL calls below go through the shared field
            // rather than through db.
            database = db;

            StringBuilder locationQuery = new StringBuilder("");

            locationQuery.append("CREATE TABLE ");
            locationQuery.append("LocationLog");
            locationQuery.append(" ( ");

            // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias. For that reason
            // the insert methods' "RowID=%d" updates and the other methods' "_id=%d" updates
            // address the same row.
            locationQuery.append("_id");
            locationQuery.append(" INTEGER PRIMARY KEY");
            locationQuery.append(",");

            // Each column is appended as name, type and a comma. The last column ends with " ) "
            // instead of a comma, so adding a column means moving that closing text.
            locationQuery.append(locationTable.logIdColumn.columnName);
            locationQuery.append(" INT");
            locationQuery.append(",");

            locationQuery.append(locationTable.regGroupIdColumn.columnName);
            locationQuery.append(" INT");
            locationQuery.append(",");

            locationQuery.append(locationTable.providerColumn.columnName);
            locationQuery.append(" TEXT");
            locationQuery.append(",");

            locationQuery.append(locationTable.latitudeColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.longitudeColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.altitudeColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.accuracyColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.bearingColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.speedColumn.columnName);
            locationQuery.append(" REAL");
            locationQuery.append(",");

            locationQuery.append(locationTable.locTimeMsColumn.columnName);
            locationQuery.append(" INT");
            locationQuery.append(",");

            locationQuery.append(locationTable.locTimeUtcColumn.columnName);
            locationQuery.append(" TEXT");
            locationQuery.append(",");

            locationQuery.append(locationTable.privacyGroupsColumn.columnName);
            locationQuery.append(" TEXT");
            locationQuery.append(",");

            locationQuery.append(locationTable.motionRowIdColumn.columnName);
            locationQuery.append(" INT");
            locationQuery.append(" ) ");

            // execSQL throws on bad SQL. Nothing here catches that, so the exception propagates
            // out of getWritableDatabase to the constructor's handlers.
            database.execSQL(locationQuery.toString());

            // Same build pattern for MotionLog: _id as rowid alias, then one line per ColumnInfo
            // of motionTable in the order the fields are declared.
            StringBuilder motionQuery = new StringBuilder("");

            motionQuery.append("CREATE TABLE ");
            motionQuery.append("MotionLog");
            motionQuery.append(" ( ");

            motionQuery.append("_id");
            motionQuery.append(" INTEGER PRIMARY KEY");
            motionQuery.append(",");

            motionQuery.append(motionTable.logIdColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.epochMsColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.timestampColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.tmmIdColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.accuracyColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.maxRangeColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.resolutionColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.sampleCountColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.xAvgColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.yAvgColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.zAvgColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.gAvgColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.xStdColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.yStdColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.zStdColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.gStdColumn.columnName);
            motionQuery.append(" REAL");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionTimeColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionTimeMsColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionTimeUtcColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionSummaryColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionDetectedColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionStateColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionStateStrColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.motionChartColumn.columnName);
            motionQuery.append(" TEXT");
            motionQuery.append(",");

            motionQuery.append(motionTable.trackRowIdColumn.columnName);
            motionQuery.append(" INT");
            motionQuery.append(" ) ");

            database.execSQL(motionQuery.toString());

            // Same build pattern for SystemLog, using the systemTable column names.
            StringBuilder systemQuery = new StringBuilder("");

            systemQuery.append("CREATE TABLE ");
            systemQuery.append("SystemLog");
            systemQuery.append(" ( ");

            systemQuery.append("_id");
            systemQuery.append(" INTEGER PRIMARY KEY");
            systemQuery.append(",");

            systemQuery.append(systemTable.logIdColumn.columnName);
            systemQuery.append(" INT");
            systemQuery.append(",");

            systemQuery.append(systemTable.timestampUtcColumn.columnName);
            systemQuery.append(" TEXT");
            systemQuery.append(",");

            systemQuery.append(systemTable.epochMsColumn.columnName);
            systemQuery.append(" INT");
            systemQuery.append(",");

            systemQuery.append(systemTable.tmmIdColumn.columnName);
            systemQuery.append(" INT");
            systemQuery.append(",");

            systemQuery.append(systemTable.deviceTimeColumn.columnName);
            systemQuery.append(" TEXT");
            systemQuery.append(",");

            systemQuery.append(systemTable.deviceTimeMsColumn.columnName);
            systemQuery.append(" INT");
            systemQuery.append(",");

            systemQuery.append(systemTable.deviceTimeUtcColumn.columnName);
            systemQuery.append(" TEXT");
            systemQuery.append(",");

            systemQuery.append(systemTable.moduleColumn.columnName);
            systemQuery.append(" TEXT");
            systemQuery.append(",");

            systemQuery.append(systemTable.sysInfoColumn.columnName);
            systemQuery.append(" TEXT");
            systemQuery.append(" ) ");

            database.execSQL(systemQuery.toString());
        }

        /**
         * SQLiteOpenHelper's default downgrade throws. Routing it to onUpgrade instead handles a
         * lower stored version by dropping and recreating the tables as well.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Replaces the schema wholesale rather than migrating it. Every table is dropped,
         * including any rows it held, and onCreate then builds the three log tables again from
         * scratch.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Set before dropping because dropTable executes through the shared field, not through
            // db.
            database = db;

            // DROP TABLE IF EXISTS lets this pass for tables that onCreate never made, such as the
            // registration and depot tables below.
            systemTable.dropTable();

            motionTable.dropTable();

            locationTable.dropTable();

            gpsDeviceTable.dropTable();

            geoZonesTable.dropTable();

            depotsTable.dropTable();

            driverDetailsTable.dropTable();

            registrationTable.dropTable();

            appTable.dropTable();

            // Rebuilds on the same db handle. The new empty tables are in place before onOpen
            // runs.
            onCreate(db);
        }

    }

    /**
     * Shared behaviour for table descriptors: table name, column metadata, generic SELECT/DELETE,
     * typed cell reads and null-aware ContentValues writes. Subclasses set tableName in an
     * instance initializer and add their own ColumnInfo fields.
     */
    public class TableBase {
        /**
         * Placeholder. Every subclass here overwrites it in its initializer block, which runs
         * right after this constructor.
         */
        public String tableName = "TableClass";

        /**
         * Declared in the base class so every table exposes _id. Each subclass query() override
         * refreshes its index.
         */
        public ColumnInfo idColumn = new ColumnInfo("_id");

        /**
         * Column name plus a cached cursor index. The index is shared by every cursor read through
         * the same descriptor.
         */
        public class ColumnInfo {
            /**
             * -1 means "not resolved yet". readField then looks the name up on the cursor it is
             * given. getColumnIndex also returns -1 for a column the cursor lacks, in which case
             * readField yields null.
             */
            public int             columnIndex = -1;
            public String          columnName;

            public ColumnInfo(String columnName) {
                this.columnName = columnName;
            }
        }

        /**
         * Base for the typed row objects. rowId is filled after a successful insert or from the
         * _id cell when read back.
         */
        public class RowBase {
            /**
             * Stays null until an insert succeeds. The insert methods reset it to null when insert
             * returns -1.
             */
            public Long     rowId;
        }

        /**
         * Runs through the shared database field. It is used by onUpgrade after that callback has
         * set the field.
         */
        public void dropTable() {
            String query = "DROP TABLE IF EXISTS " + tableName;
            database.execSQL(query);
        }

        /**
         * Builds SELECT * with optional parts, skipping any that are null or empty. For example,
         * where "motionDetected <> 0", orderBy "RowID DESC", limit "1" produces "SELECT * FROM
         * MotionLog WHERE ( motionDetected <> 0 ) ORDER BY RowID DESC LIMIT 1".
         */
        public Cursor query(String where, String orderBy, String limit) {
            StringBuilder query = new StringBuilder("SELECT * FROM ");
            query.append(tableName);

            // The WHERE text is wrapped in parentheses so that a clause containing OR stays
            // grouped. All three strings are inserted verbatim with no bind arguments.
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

            // The caller owns the returned cursor and must close it. The cursor starts before the
            // first row, so a caller moves it before calling readField.
            return database.rawQuery(query.toString(), null);
        }

        /**
         * Passes where straight to SQLiteDatabase.delete. A null where deletes every row, and the
         * log line then reports it as ALL. It returns the number of rows removed.
         */
        public int delete(String where) {
            int result = database.delete(tableName, where, null);
            if(where != null) {
                logger.log(String.format(app.locale, "Delete %s where %s (%d rows deleted)", tableName, where, result));
            } else {
                logger.log(String.format(app.locale, "Delete %s (ALL %d rows deleted)", tableName, result));
            }
            return result;
        }

        /**
         * Reads the current cursor row's cell as Long, Double, String or byte[], chosen by the
         * stored SQLite type. NULL cells and unknown columns give null. Callers cast the result,
         * so a cell stored with an unexpected type surfaces as a ClassCastException in the caller,
         * not here.
         */
        public Object readField(ColumnInfo column, Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.getField(%s): ", "LevLib_Sqlite", tableName, column.columnName);
            Object result = null;
            try {
                // Lazily caches the index in the shared ColumnInfo. A later cursor with a
                // different column order would reuse the stale index unless a query() override has
                // refreshed it first.
                if(column.columnIndex == -1) {
                    column.columnIndex = rs.getColumnIndex(column.columnName);
                }
                if(column.columnIndex != -1) {
                    // The type is checked per cell, not per column. SQLite can hold different
                    // types in one column, so two rows may return different Java types.
                    switch(rs.getType(column.columnIndex)) {
                        case Cursor.FIELD_TYPE_BLOB:
                            result = rs.getBlob(column.columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            result = rs.getDouble(column.columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            result = rs.getLong(column.columnIndex);
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            result = rs.getString(column.columnIndex);
                            break;
                    }
                }
            } catch (Exception ex) {
                // A failed read, such as a cursor not on a row, is only logged, and the method
                // returns null. That null then looks the same as a NULL cell.
                logger.log(String.format(app.locale, "%s Exception: %s", thisActionString, ex.getMessage()));
            }
            return result;
        }

        /**
         * Stores the value as a REAL binding, or SQL NULL when the value is null. The cast
         * requires a Double, so passing a Long or Integer throws ClassCastException.
         */
        public void putDouble(ContentValues values, String columnName, Object objValue) {
            if(objValue != null) {
                values.put(columnName,(Double) objValue);
            } else {
                values.putNull(columnName);
            }
        }

        /**
         * Same as putDouble but for integer columns. objValue must be a Long, and null becomes SQL
         * NULL.
         */
        public void putLong(ContentValues values, String columnName, Object objValue) {
            if(objValue != null) {
                values.put(columnName,(Long) objValue);
            } else {
                values.putNull(columnName);
            }
        }

        /**
         * Same pattern for text. objValue must be a String, and null becomes SQL NULL.
         */
        public void putString(ContentValues values, String columnName, Object objValue) {
            if(objValue != null) {
                values.put(columnName,(String) objValue);
            } else {
                values.putNull(columnName);
            }
        }
    }


    /**
     * Descriptor with only a name. DbHelper drops this table on upgrade but never creates it, and
     * the same holds for the five name-only descriptors that follow.
     */
    public class TorreniaAppTable extends TableBase {
        {
            tableName = "TorreniaApp";
        }
    }


    public class RegistrationTable extends TableBase {
        {
            tableName = "Registration";
        }
    }


    public class DriverDetailsTable extends TableBase {
        {
            tableName = "DriverDetails";
        }
    }


    public class DepotsTable extends TableBase {
        {
            tableName = "GPSDepots";
        }
    }


    public class GeoZonesTable extends TableBase {
        {
            tableName = "GeoZones";
        }
    }


    public class GpsDeviceTable extends TableBase {
        {
            tableName = "GPSDevice";
        }
    }


    /**
     * Descriptor for LocationLog. It maps Android Location fixes to rows, inserts them, patches
     * LogID or MotionRowID by _id, and rebuilds rows from cursors.
     */
    public class LocationLogTable extends TableBase {
        {
            tableName = "LocationLog";
        }

        /**
         * Label used only in the log prefixes of this table's methods.
         */
        public String tag = "LocationLogTableClass";

        public ColumnInfo      regGroupIdColumn           = new ColumnInfo("RegGroupID");

        public ColumnInfo      providerColumn             = new ColumnInfo("LocationProvider");
        public ColumnInfo      latitudeColumn             = new ColumnInfo("Latitude");
        public ColumnInfo      longitudeColumn            = new ColumnInfo("Longitude");
        public ColumnInfo      altitudeColumn             = new ColumnInfo("Altitude");
        public ColumnInfo      accuracyColumn             = new ColumnInfo("Accuracy");
        public ColumnInfo      bearingColumn              = new ColumnInfo("Bearing");
        public ColumnInfo      speedColumn                = new ColumnInfo("Speed");
        public ColumnInfo      locTimeMsColumn            = new ColumnInfo("LocTime_ms");
        public ColumnInfo      locTimeUtcColumn           = new ColumnInfo("LocTimeUTC");

        public ColumnInfo      privacyGroupsColumn        = new ColumnInfo("PrivacyGroups");
        public ColumnInfo      logIdColumn                = new ColumnInfo("LogID");
        public ColumnInfo      motionRowIdColumn          = new ColumnInfo("MotionRowID");

        /**
         * In-memory form of one LocationLog row. Optional Location values are null when the fix
         * lacks them, and they are stored as SQL NULL.
         */
        public class LocationLogRow extends RowBase {

            public Long            regGroupId;

            public String          locationProvider;
            public Double          latitude;
            public Double          longitude;
            public Double          altitude;
            public Double          accuracy;
            public Double          bearing;
            public Double          speed;
            /**
             * Not mapped to any column. insertLocation ignores it, rowFromCursor leaves it null,
             * and only rowFromLocation and clone set it.
             */
            public Long            timeMs;
            public Long            locTimeMs;
            public Timestamp       locTimeUtc;

            public String          privacyGroups;
            public Long            logId;
            public Long            motionRowId;

            public LocationLogRow() {
            }

            /**
             * Copies the fields by reference without calling Object.clone. rowId is not copied, so
             * the copy reads as not inserted.
             */
            @Override
            public LocationLogRow clone() {
                LocationLogRow result = new LocationLogRow();

                result.logId = logId;
                result.regGroupId = regGroupId;

                result.locationProvider = locationProvider;
                result.latitude = latitude;
                result.longitude = longitude;
                result.altitude = altitude;
                result.accuracy = accuracy;
                result.bearing = bearing;
                result.speed = speed;
                result.locTimeMs = locTimeMs;

                result.timeMs = timeMs;
                result.locTimeUtc = locTimeUtc;

                result.privacyGroups = privacyGroups;
                result.motionRowId = motionRowId;

                return result;
            }
        }

        /**
         * Runs the base SELECT, then resolves every column index on the new cursor. This way
         * readField uses indexes that match this cursor instead of ones cached from an earlier
         * query.
         */
        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor result = super.query(where, orderBy, limit);

            idColumn.columnIndex = result.getColumnIndex(idColumn.columnName);

            logIdColumn.columnIndex = result.getColumnIndex(logIdColumn.columnName);

            regGroupIdColumn.columnIndex = result.getColumnIndex(regGroupIdColumn.columnName);

            providerColumn.columnIndex = result.getColumnIndex(providerColumn.columnName);
            latitudeColumn.columnIndex = result.getColumnIndex(latitudeColumn.columnName);
            longitudeColumn.columnIndex = result.getColumnIndex(longitudeColumn.columnName);
            altitudeColumn.columnIndex = result.getColumnIndex(altitudeColumn.columnName);
            accuracyColumn.columnIndex = result.getColumnIndex(accuracyColumn.columnName);
            bearingColumn.columnIndex = result.getColumnIndex(bearingColumn.columnName);
            speedColumn.columnIndex = result.getColumnIndex(speedColumn.columnName);
            locTimeMsColumn.columnIndex = result.getColumnIndex(locTimeMsColumn.columnName);
            locTimeUtcColumn.columnIndex = result.getColumnIndex(locTimeUtcColumn.columnName);

            privacyGroupsColumn.columnIndex = result.getColumnIndex(privacyGroupsColumn.columnName);
            motionRowIdColumn.columnIndex = result.getColumnIndex(motionRowIdColumn.columnName);

            return result;
        }

        /**
         * Maps the row to ContentValues and inserts it. On success it returns the new rowid and
         * writes it into row.rowId, and on failure it returns -1 and clears row.rowId.
         * SQLiteDatabase.insert returns -1 rather than throwing for most SQL errors.
         */
        public Long insertLocation(LocationLogRow row) {
            ContentValues values = new ContentValues();

            putLong(values, logIdColumn.columnName, row.logId);

            putLong(values, regGroupIdColumn.columnName, row.regGroupId);

            putString(values, providerColumn.columnName, row.locationProvider);
            putDouble(values, latitudeColumn.columnName, row.latitude);
            putDouble(values, longitudeColumn.columnName, row.longitude);
            putDouble(values, altitudeColumn.columnName, row.altitude);
            putDouble(values, accuracyColumn.columnName, row.accuracy);
            putDouble(values, bearingColumn.columnName, row.bearing);
            putDouble(values, speedColumn.columnName, row.speed);
            putLong(values, locTimeMsColumn.columnName, row.locTimeMs);
            // LocTimeUTC is stored as the text that logger.formatIsoUtc gives for the Timestamp,
            // next to the raw millisecond value in LocTime_ms.
            putString(values, locTimeUtcColumn.columnName, logger.formatIsoUtc(row.locTimeUtc));

            // The stored PrivacyGroups comes from app.privacyGroups at insert time, not from
            // row.privacyGroups.
            putString(values, privacyGroupsColumn.columnName, app.privacyGroups);
            putLong(values, motionRowIdColumn.columnName, row.motionRowId);

            Long result = database.insert(tableName, null, values); // -1 if failed
            if(result > -1) {
                row.rowId = result;
                // A row without a log id gets the current adjusted time negated. For example,
                // nowAdjusted().getTime() = 5000 gives LogID -5000, written back with a second
                // UPDATE. Rows from rowFromLocation carry -1 and skip this branch.
                if(row.logId == null) {
                    // fall back to the negated current time as log id
                    row.logId = 0 - logger.nowAdjusted().getTime();

                    ContentValues update = new ContentValues();
                    putLong(update, logIdColumn.columnName, row.logId);
                    // RowID is SQLite's built-in alias for the _id primary key, so this updates
                    // the row just inserted.
                    database.update(tableName, update, String.format(app.locale,"RowID=%d", row.rowId), null);
                }
            } else {
                // Lets callers test rowId for null to learn that nothing was stored.
                row.rowId = null;
            }

            return result;
        }

        /**
         * Sets LogID on the row with the given _id. It returns true only when at least one row
         * changed. A rowId that matches nothing, including null (formatted as "_id=null", which
         * matches no row), returns false, as does any exception.
         */
        public boolean updateLocation(Long rowId, Long logId) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.Update: ", "LevLib_Sqlite", tag);
            try {
                ContentValues values = new ContentValues();
                values.put(logIdColumn.columnName, logId);

                int i = database.update(tableName, values, String.format(app.locale, "_id=%d", rowId), null);
                if (i > 0) {
                    result = true;
                }

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Links a stored location to a motion row by writing MotionRowID for the given _id. It
         * logs the request and returns true only if a row was updated.
         */
        public boolean updateMotionRowId(Long rowId, Long motionRowId) {
            boolean result = false;
            String  thisActionString = String.format(app.locale, "%s.%s.UpdateMotionRowIDbyRowID: ", "LevLib_Sqlite", tag);

            try {
                logger.log(String.format(app.locale, "%s RowID=%d, MotionRowID=%d", thisActionString, rowId, motionRowId));

                ContentValues values = new ContentValues();
                putLong(values, motionRowIdColumn.columnName, motionRowId);

                int i = database.update(tableName, values, String.format(app.locale, "_id=%d", rowId), null);
                if (i > 0) {
                    result = true;
                }

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Converts a platform Location into an unsaved row with logId -1 and regGroupId and
         * motionRowId null. The motionRowId argument is not copied into the row. It returns null
         * only if constructing the row itself fails.
         */
        public LocationLogRow rowFromLocation(Location newLocation, Long motionRowId) {
            String thisActionString = String.format(app.locale, "%s.%s.getrowClassFromLocation: ", "LevLib_Sqlite", tag);
            LocationLogRow result = null;
            try {
                result = new LocationLogRow();

                result.logId = -1L;
                result.regGroupId = null;

                result.locationProvider = newLocation.getProvider();
                result.latitude = newLocation.getLatitude();
                result.longitude = newLocation.getLongitude();
                // Optional measurements become null when the fix lacks them, not 0. A missing
                // speed therefore stays distinguishable from standing still.
                result.altitude = (newLocation.hasAltitude() ? newLocation.getAltitude() : null);
                result.accuracy = (newLocation.hasAccuracy() ? (double) newLocation.getAccuracy() : null);
                result.bearing = (newLocation.hasBearing() ? (double) newLocation.getBearing() : null);
                result.speed = (newLocation.hasSpeed() ? (double) newLocation.getSpeed() : null);
                result.timeMs = newLocation.getTime();
                result.locTimeMs = newLocation.getTime();
                // timeMs, locTimeMs and locTimeUtc all derive from the single fix time
                // Location.getTime().
                result.locTimeUtc = new Timestamp(newLocation.getTime());

                result.privacyGroups = app.privacyGroups;
                result.motionRowId = null;

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Builds a row from the cursor's current position using the column indexes resolved by
         * query(). LocationProvider and LocTime_ms must be non-NULL. Otherwise toString or the
         * Timestamp unboxing throws, the exception is logged, and the partly filled row is
         * returned.
         */
        public LocationLogRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", tag);
            LocationLogRow result = null;
            try {
                result = new LocationLogRow();

                // _id is an integer column, so readField gives a Long here.
                result.rowId = (Long) readField(idColumn, rs);
                if (readField(logIdColumn, rs) != null) {
                    result.logId = (Long) readField(logIdColumn, rs);
                } else {
                    result.logId = null;
                }
                if (readField(regGroupIdColumn, rs) != null) {
                    result.regGroupId = (Long) readField(regGroupIdColumn, rs);
                } else {
                    result.regGroupId = null;
                }

                result.locationProvider = readField(providerColumn, rs).toString();
                result.latitude = (Double) readField(latitudeColumn, rs);
                result.longitude = (Double) readField(longitudeColumn, rs);
                result.altitude = (Double) readField(altitudeColumn, rs);
                result.accuracy = (Double) readField(accuracyColumn, rs);
                result.bearing = (Double) readField(bearingColumn, rs);
                result.speed = (Double) readField(speedColumn, rs);
                result.locTimeMs = (Long) readField(locTimeMsColumn, rs);
                // LocTimeUTC text is not parsed back. The Timestamp is rebuilt from the stored
                // milliseconds instead.
                result.locTimeUtc = new Timestamp(result.locTimeMs);

                // Like the insert, the row's privacyGroups reflects the app's current value rather
                // than the stored PrivacyGroups cell.
                result.privacyGroups = app.privacyGroups;

                result.motionRowId = (Long) readField(motionRowIdColumn, rs);

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }
    }


    /**
     * Descriptor for MotionLog. It stores motion summaries from DeviceStatus samples and answers
     * "first motion after" and "last motion before" time lookups, where motion means
     * motionDetected is non-zero.
     */
    public class MotionLogTable extends TableBase {
        {
            tableName = "MotionLog";
        }

        public String tag = "MotionLogTableClass";

        public ColumnInfo      logIdColumn               = new ColumnInfo("LogID");
        public ColumnInfo      epochMsColumn             = new ColumnInfo("LogEpoch_ms");
        public ColumnInfo      timestampColumn           = new ColumnInfo("LogTimestampUTC");
        public ColumnInfo      tmmIdColumn               = new ColumnInfo("TMM_ID");

        public ColumnInfo      accuracyColumn            = new ColumnInfo("Accuracy");
        public ColumnInfo      maxRangeColumn            = new ColumnInfo("maxRange");
        public ColumnInfo      resolutionColumn          = new ColumnInfo("Resolution");
        public ColumnInfo      sampleCountColumn         = new ColumnInfo("nSamples");
        public ColumnInfo      xAvgColumn                = new ColumnInfo("xAvg");
        public ColumnInfo      yAvgColumn                = new ColumnInfo("yAvg");
        public ColumnInfo      zAvgColumn                = new ColumnInfo("zAvg");
        public ColumnInfo      gAvgColumn                = new ColumnInfo("gAvg");
        public ColumnInfo      xStdColumn                = new ColumnInfo("xStd");
        public ColumnInfo      yStdColumn                = new ColumnInfo("yStd");
        public ColumnInfo      zStdColumn                = new ColumnInfo("zStd");
        public ColumnInfo      gStdColumn                = new ColumnInfo("gStd");

        public ColumnInfo      motionTimeColumn          = new ColumnInfo("MotionTime");
        public ColumnInfo      motionTimeMsColumn        = new ColumnInfo("MotionTime_ms");
        public ColumnInfo      motionTimeUtcColumn       = new ColumnInfo("MotionTimeUTC");

        public ColumnInfo      motionSummaryColumn       = new ColumnInfo("motionSummary");
        public ColumnInfo      motionDetectedColumn      = new ColumnInfo("motionDetected");
        public ColumnInfo      motionStateColumn         = new ColumnInfo("motionState");
        public ColumnInfo      motionStateStrColumn      = new ColumnInfo("motionStateStr");
        public ColumnInfo      motionChartColumn         = new ColumnInfo("motionChart");
        public ColumnInfo      trackRowIdColumn          = new ColumnInfo("TrackRowID");

        /**
         * In-memory form of one MotionLog row. The three time fields hold the same instant in
         * different forms, which insertMotionInfo turns into ISO text and milliseconds.
         */
        public class MotionLogRow extends RowBase {

            public Long            logId;                // Unique identifier for row based on timestamp
            public Long            epochMs;
            public Timestamp       timestamp;
            public Long            tmmId;

            public Long            accuracy;
            public Double          maxRange;
            public Double          resolution;
            public Long            sampleCount;
            public Double          xAvg;
            public Double          yAvg;
            public Double          zAvg;
            public Double          gAvg;
            public Double          xStd;
            public Double          yStd;
            public Double          zStd;
            public Double          gStd;

            public Timestamp       motionTime;
            public Long            motionTimeMs;
            public Timestamp       motionTimeUtc;

            public String          motionSummary;
            public Long            motionDetected;
            public Long            motionState;
            public String          motionStateStr;
            public String          motionChart;

            public Long            trackRowId;

            public MotionLogRow() {
            }

            /**
             * Field-by-field copy returning Object, so callers must cast. As with the location
             * row, rowId is not carried over.
             */
            @Override
            public Object clone() {
                MotionLogRow result = new MotionLogRow();

                result.logId = logId;

                result.epochMs = epochMs;
                result.timestamp = timestamp;

                result.tmmId = tmmId;

                result.accuracy = accuracy;
                result.maxRange = maxRange;
                result.resolution = resolution;
                result.sampleCount = sampleCount;
                result.xAvg = xAvg;
                result.yAvg = yAvg;
                result.zAvg = zAvg;
                result.gAvg = gAvg;
                result.xStd = xStd;
                result.yStd = yStd;
                result.zStd = zStd;
                result.gStd = gStd;

                result.motionTime = motionTime;
                result.motionTimeMs = motionTimeMs;
                result.motionTimeUtc = motionTimeUtc;

                result.motionSummary = motionSummary;
                result.motionDetected = motionDetected;
                result.motionState = motionState;
                result.motionStateStr = motionStateStr;
                result.motionChart = motionChart;
                result.trackRowId = trackRowId;

                return result;
            }

            /**
             * Fills this existing row from a DeviceStatus sample and returns this for chaining.
             * logId is -1 and tmmId comes from the argument. Every time field, including
             * trackRowId, is derived from motionInfo.timeMs. An exception part-way is logged and
             * leaves earlier fields set.
             */
            public MotionLogRow fillFromMotionInfo(DeviceStatus motionInfo, Long tmmId) {
                String  thisActionString = String.format(app.locale, "%s.%s.getrowClassFromMotionInfo: ", "LevLib_Sqlite", tag);
                try {
                    logId = -1L;

                    epochMs = motionInfo.timeMs;
                    timestamp = new Timestamp(motionInfo.timeMs);

                    this.tmmId = tmmId;

                    accuracy = motionInfo.accuracy;
                    maxRange = motionInfo.maxRange;
                    resolution = motionInfo.resolution;
                    sampleCount = motionInfo.sampleCount;
                    xAvg = motionInfo.xAvg;
                    yAvg = motionInfo.yAvg;
                    zAvg = motionInfo.zAvg;
                    gAvg = motionInfo.gAvg;
                    xStd = motionInfo.xStd;
                    yStd = motionInfo.yStd;
                    zStd = motionInfo.zStd;
                    gStd = motionInfo.gStd;

                    motionTime = new Timestamp(motionInfo.timeMs);
                    motionTimeMs = motionInfo.timeMs;
                    motionTimeUtc = new Timestamp(motionInfo.timeMs);

                    motionSummary = motionInfo.motionSummary;
                    motionDetected = motionInfo.motionDetected;
                    // motionState is widened to long because the row and the column store it as an
                    // integer of type Long.
                    motionState = (long) (motionInfo.motionState);
                    motionStateStr = motionInfo.motionStateStr;
                    motionChart = motionInfo.motionChart;
                    trackRowId = motionInfo.timeMs;

                } catch (Exception ex) {
                    app.logException(thisActionString, ex, null);
                }

                return this;
            }
        }

        /**
         * Refreshes every MotionLog column index on each new cursor, for the same reason as the
         * location table's query().
         */
        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor result = super.query(where, orderBy, limit);

            idColumn.columnIndex = result.getColumnIndex(idColumn.columnName);

            logIdColumn.columnIndex = result.getColumnIndex(logIdColumn.columnName);

            epochMsColumn.columnIndex = result.getColumnIndex(epochMsColumn.columnName);
            timestampColumn.columnIndex = result.getColumnIndex(timestampColumn.columnName);

            tmmIdColumn.columnIndex = result.getColumnIndex(tmmIdColumn.columnName);

            accuracyColumn.columnIndex = result.getColumnIndex(accuracyColumn.columnName);
            maxRangeColumn.columnIndex = result.getColumnIndex(maxRangeColumn.columnName);
            resolutionColumn.columnIndex = result.getColumnIndex(resolutionColumn.columnName);
            sampleCountColumn.columnIndex = result.getColumnIndex(sampleCountColumn.columnName);
            xAvgColumn.columnIndex = result.getColumnIndex(xAvgColumn.columnName);
            yAvgColumn.columnIndex = result.getColumnIndex(yAvgColumn.columnName);
            zAvgColumn.columnIndex = result.getColumnIndex(zAvgColumn.columnName);
            gAvgColumn.columnIndex = result.getColumnIndex(gAvgColumn.columnName);
            xStdColumn.columnIndex = result.getColumnIndex(xStdColumn.columnName);
            yStdColumn.columnIndex = result.getColumnIndex(yStdColumn.columnName);
            zStdColumn.columnIndex = result.getColumnIndex(zStdColumn.columnName);
            gStdColumn.columnIndex = result.getColumnIndex(gStdColumn.columnName);

            motionTimeColumn.columnIndex = result.getColumnIndex(motionTimeColumn.columnName);
            motionTimeMsColumn.columnIndex = result.getColumnIndex(motionTimeMsColumn.columnName);
            motionTimeUtcColumn.columnIndex = result.getColumnIndex(motionTimeUtcColumn.columnName);

            motionSummaryColumn.columnIndex = result.getColumnIndex(motionSummaryColumn.columnName);
            motionDetectedColumn.columnIndex = result.getColumnIndex(motionDetectedColumn.columnName);
            motionStateColumn.columnIndex = result.getColumnIndex(motionStateColumn.columnName);
            motionStateStrColumn.columnIndex = result.getColumnIndex(motionStateStrColumn.columnName);
            motionChartColumn.columnIndex = result.getColumnIndex(motionChartColumn.columnName);
            trackRowIdColumn.columnIndex = result.getColumnIndex(trackRowIdColumn.columnName);

            return result;
        }

        /**
         * Builds a row from the sample and inserts it, returning the rowid or -1. epochMs and
         * every time column are taken from motionInfo.timeMs, and trackRowId from the argument.
         * The row itself is not returned, only its id.
         */
        public Long insertMotionInfo(DeviceStatus motionInfo, Long epochMs, Long trackRowId) {
            String thisActionString = String.format(app.locale, "%s.%s.getrowClassFromMotionInfo: ", "LevLib_Sqlite", tag);
            MotionLogRow newRow = null;
            try {
                newRow = new MotionLogRow();

                newRow.logId = -1L;

                newRow.epochMs = motionInfo.timeMs;
                newRow.timestamp = new Timestamp(motionInfo.timeMs);

                // TMM_ID is always stored as NULL by this path, unlike fillFromMotionInfo, which
                // takes an id.
                newRow.tmmId = null;

                newRow.accuracy = motionInfo.accuracy;
                newRow.maxRange = motionInfo.maxRange;
                newRow.resolution = motionInfo.resolution;
                newRow.sampleCount = motionInfo.sampleCount;
                newRow.xAvg = motionInfo.xAvg;
                newRow.yAvg = motionInfo.yAvg;
                newRow.zAvg = motionInfo.zAvg;
                newRow.gAvg = motionInfo.gAvg;
                newRow.xStd = motionInfo.xStd;
                newRow.yStd = motionInfo.yStd;
                newRow.zStd = motionInfo.zStd;
                newRow.gStd = motionInfo.gStd;

                newRow.motionTime = new Timestamp(motionInfo.timeMs);
                newRow.motionTimeMs = motionInfo.timeMs;
                newRow.motionTimeUtc = new Timestamp(motionInfo.timeMs);

                newRow.motionSummary = motionInfo.motionSummary;
                newRow.motionDetected = motionInfo.motionDetected;
                newRow.motionState = (long) (motionInfo.motionState);
                newRow.motionStateStr = motionInfo.motionStateStr;
                newRow.motionChart = motionInfo.motionChart;
                newRow.trackRowId = trackRowId;

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            // Maps the row to columns. The three Timestamp fields go through logger.formatIsoUtc
            // and the millisecond fields are stored raw.
            ContentValues values = new ContentValues();

            putLong(values, logIdColumn.columnName, newRow.logId);

            putLong(values, epochMsColumn.columnName, newRow.epochMs);

            putString(values, timestampColumn.columnName, logger.formatIsoUtc(newRow.timestamp));

            putLong(values, tmmIdColumn.columnName, newRow.tmmId);

            putLong(values, accuracyColumn.columnName, newRow.accuracy);
            putDouble(values, maxRangeColumn.columnName, newRow.maxRange);
            putDouble(values, resolutionColumn.columnName, newRow.resolution);
            putLong(values, sampleCountColumn.columnName, newRow.sampleCount);
            putDouble(values, xAvgColumn.columnName, newRow.xAvg);
            putDouble(values, yAvgColumn.columnName, newRow.yAvg);
            putDouble(values, zAvgColumn.columnName, newRow.zAvg);
            putDouble(values, gAvgColumn.columnName, newRow.gAvg);
            putDouble(values, xStdColumn.columnName, newRow.xStd);
            putDouble(values, yStdColumn.columnName, newRow.yStd);
            putDouble(values, zStdColumn.columnName, newRow.zStd);
            putDouble(values, gStdColumn.columnName, newRow.gStd);

            putString(values, motionTimeColumn.columnName, logger.formatIsoUtc(newRow.motionTime));
            putLong(values, motionTimeMsColumn.columnName, newRow.motionTimeMs);
            putString(values, motionTimeUtcColumn.columnName, logger.formatIsoUtc(newRow.motionTimeUtc));

            putString(values, motionSummaryColumn.columnName, newRow.motionSummary);
            putLong(values, motionDetectedColumn.columnName, newRow.motionDetected);
            putLong(values, motionStateColumn.columnName, newRow.motionState);
            putString(values, motionStateStrColumn.columnName, newRow.motionStateStr);
            putString(values, motionChartColumn.columnName, newRow.motionChart);
            putLong(values, trackRowIdColumn.columnName, newRow.trackRowId);

            // Same result convention as insertLocation: the rowid on success, -1 on failure.
            Long result = database.insert(tableName, null, values); // -1 if failed
            if(result > -1) {
                newRow.rowId = result;
                if(newRow.logId == null) {
                    // fall back to the negated current time as log id
                    newRow.logId = 0 - logger.nowAdjusted().getTime();

                    ContentValues update = new ContentValues();
                    putLong(update, logIdColumn.columnName, newRow.logId);
                    database.update(tableName, update, String.format(app.locale,"RowID=%d", newRow.rowId), null);
                }
            } else {
                newRow.rowId = null;
            }

            return result;
        }

        /**
         * Writes TrackRowID for the row with the given _id. It logs the request and returns true
         * only when a row was updated.
         */
        public boolean updateTrackRowId(Long rowId, Long trackRowId) {
            boolean result = false;
            String  thisActionString = String.format(app.locale, "%s.%s.UpdateTrackRowIDbyRowID: ", "LevLib_Sqlite", tag);

            try {
                logger.log(String.format(app.locale, "%s RowID=%d, TrackRowID=%d", thisActionString, rowId, trackRowId));

                ContentValues values = new ContentValues();
                putLong(values, trackRowIdColumn.columnName, trackRowId);

                int i = database.update(tableName, values, String.format(app.locale, "_id=%d", rowId), null);
                if (i > 0) {
                    result = true;
                }

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Returns MotionTime_ms of the first detected-motion row strictly after timeMs, or null
         * when none exists or the query fails. "First" is by insertion order (RowID ASC), not by
         * time, so it equals the earliest time only while rows are written in time order.
         */
        public Long getFirstMotionAfter(Long  timeMs) {
            Long    result = null;
            String  thisActionString = String.format(app.locale, "%s.%s.getFirstMotionAfter_ms: ", "LevLib_Sqlite", tag);
            try {
                // For example, timeMs = 1000 with stored rows at 900, 1200 and 1500 (all with
                // motion) selects 1200. A row with MotionTime_ms exactly 1000 is excluded because
                // the comparison is strict.
                result = firstMotionTime(this.query(String.format(app.locale, "MotionTime_ms > %d AND motionDetected <> 0", timeMs), "RowID ASC", "1"));

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        // MotionTime_ms of the cursor's first row, or null when it has none; the cursor is closed.
        private Long firstMotionTime(Cursor rs) {
            try {
                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    return (Long) readField(motionTimeMsColumn, rs);
                }
                return null;
            } finally {
                rs.close();
            }
        }

        /**
         * Mirror of getFirstMotionAfter. It takes the newest inserted detected-motion row strictly
         * before timeMs, or the newest detected-motion row of all when timeMs is null. It returns
         * null when there is none.
         */
        public Long getLastMotionBefore(Long  timeMs) {
            Long    result = null;
            String  thisActionString = String.format(app.locale, "%s.%s.getLastMotionBefore_ms: ", "LevLib_Sqlite", tag);
            try {
                Cursor rs;
                // Without this branch a null timeMs would be formatted as "MotionTime_ms < null",
                // which matches no rows.
                if(timeMs == null) {
                    rs = this.query(String.format(app.locale, "motionDetected <> 0"), "RowID DESC", "1");
                } else {
                    rs = this.query(String.format(app.locale, "MotionTime_ms < %d AND motionDetected <> 0", timeMs), "RowID DESC", "1");
                }
                result = firstMotionTime(rs);

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Creates an unsaved placeholder row: all numbers 0, all strings empty, all timestamps at
         * epoch 0, logId -1, and only tmmId taken from the caller.
         */
        public MotionLogRow newRowFromNothing(Long tmmId) {
            MotionLogRow result = null;
            String  thisActionString = String.format(app.locale, "%s.%s.getrowClassFromNothing: ", "LevLib_Sqlite", tag);
            try {
                result = new MotionLogRow();

                result.logId = -1L;

                result.epochMs = 0L;
                result.timestamp = new Timestamp(0L);

                result.tmmId = tmmId;

                result.accuracy = 0L;
                result.maxRange = 0D;
                result.resolution = 0D;
                result.sampleCount = 0L;
                result.xAvg = 0D;
                result.yAvg = 0D;
                result.zAvg = 0D;
                result.gAvg = 0D;
                result.xStd = 0D;
                result.yStd = 0D;
                result.zStd = 0D;
                result.gStd = 0D;

                result.motionTime = new Timestamp(0L);
                result.motionTimeMs = 0L;
                result.motionTimeUtc = new Timestamp(0L);

                result.motionSummary = "";
                result.motionDetected = 0L;
                result.motionState = 0L;
                result.motionStateStr = "";
                result.motionChart = "";
                result.trackRowId = 0L;

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Builds a row from the cursor's current position. LogEpoch_ms and MotionTime_ms must be
         * non-NULL for the Timestamp constructors, and the three text columns must be non-NULL for
         * toString. Any failure is logged, and the row filled so far is returned.
         */
        public MotionLogRow rowFromCursor(Cursor rs) {
            MotionLogRow result = null;
            String  thisActionString = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", tag);
            try {
                result = new MotionLogRow();

                result.rowId = (Long) readField(idColumn, rs);

                result.logId = (Long) readField(logIdColumn, rs);

                result.epochMs = (Long) readField(epochMsColumn, rs);
                // The LogTimestampUTC text is ignored on read. timestamp is rebuilt from
                // LogEpoch_ms.
                result.timestamp = new Timestamp(result.epochMs);

                result.tmmId = (Long) readField(tmmIdColumn, rs);

                result.accuracy = (Long) readField(accuracyColumn, rs);
                result.maxRange = (Double) readField(maxRangeColumn, rs);
                result.resolution = (Double) readField(resolutionColumn, rs);
                result.sampleCount = (Long) readField(sampleCountColumn, rs);
                result.xAvg = (Double) readField(xAvgColumn, rs);
                result.yAvg = (Double) readField(yAvgColumn, rs);
                result.zAvg = (Double) readField(zAvgColumn, rs);
                result.gAvg = (Double) readField(gAvgColumn, rs);
                result.xStd = (Double) readField(xStdColumn, rs);
                result.yStd = (Double) readField(yStdColumn, rs);
                result.zStd = (Double) readField(zStdColumn, rs);
                result.gStd = (Double) readField(gStdColumn, rs);

                result.motionTimeMs = (Long) readField(motionTimeMsColumn, rs);
                result.motionTime = new Timestamp(result.motionTimeMs);
                result.motionTimeUtc = new Timestamp(result.motionTimeMs);

                // toString on the read value turns a NULL cell into a NullPointerException, which
                // is caught below.
                result.motionSummary = (readField(motionSummaryColumn, rs)).toString();
                result.motionDetected = (Long) readField(motionDetectedColumn, rs);
                result.motionState = (Long) readField(motionStateColumn, rs);
                result.motionStateStr = (readField(motionStateStrColumn, rs)).toString();
                result.motionChart = (readField(motionChartColumn, rs)).toString();
                result.trackRowId = (Long) readField(trackRowIdColumn, rs);

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }
    }


    /**
     * Descriptor for SystemLog. Each row records a module name and message text together with the
     * device clock time at which the row object was created.
     */
    public class SystemLogTable extends TableBase {
        {
            tableName = "SystemLog";
        }

        public String tag = "SystemLogTableClass";

        public ColumnInfo      logIdColumn               = new ColumnInfo("LogID");
        public ColumnInfo      timestampUtcColumn        = new ColumnInfo("LogTimestampUTC");
        public ColumnInfo      epochMsColumn             = new ColumnInfo("LogEpoch_ms");
        public ColumnInfo      tmmIdColumn               = new ColumnInfo("TMM_ID");

        public ColumnInfo      deviceTimeColumn          = new ColumnInfo("DeviceTime");
        public ColumnInfo      deviceTimeMsColumn        = new ColumnInfo("DeviceTime_ms");
        public ColumnInfo      deviceTimeUtcColumn       = new ColumnInfo("DeviceTimeUTC");

        public ColumnInfo      moduleColumn              = new ColumnInfo("module");
        public ColumnInfo      sysInfoColumn             = new ColumnInfo("sysInfo");

        /**
         * In-memory form of one SystemLog row. Both constructors stamp the device time and tmmId
         * when the object is created, not when it is inserted.
         */
        public class SystemLogRow extends RowBase {

            public Long                 logId = null;                // Unique identifier for row based on timestamp
            public String               timestampUtc = null;         // timestamp of log entry in UTC
            public Long                 epochMs = null;              // epoch of log entry
            public Long                 tmmId;

            public Long                 deviceTimeMs;
            public String               deviceTime;
            public String               deviceTimeUtc;

            public String               module;
            public String               sysInfo;

            /**
             * Reads app.tmmInfo.tmmId and the logger's current UTC milliseconds. deviceTime and
             * deviceTimeUtc are that same instant in two renderings of the "yyyy-MM-dd
             * HH:mm:ss.SSS" pattern.
             */
            public SystemLogRow() {
                tmmId = app.tmmInfo.tmmId;
                deviceTimeMs =logger.nowUtcMillis();
                deviceTime = logger.formatMillis(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                deviceTimeUtc = logger.formatUtc(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");

                module = null;
                sysInfo = null;
            }

            /**
             * Same stamping as the empty constructor, plus the module and message to be stored.
             */
            public SystemLogRow(String module, String sysInfo) {
                tmmId = app.tmmInfo.tmmId;
                deviceTimeMs =logger.nowUtcMillis();
                deviceTime = logger.formatMillis(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");
                deviceTimeUtc = logger.formatUtc(deviceTimeMs, "yyyy-MM-dd HH:mm:ss.SSS");

                this.module = module;
                this.sysInfo = sysInfo;
            }
        }

        /**
         * Refreshes every SystemLog column index on each new cursor so that rowFromCursor reads
         * the right cells.
         */
        @Override
        public Cursor query(String where, String orderBy, String limit) {
            Cursor result = super.query(where, orderBy, limit);

            idColumn.columnIndex = result.getColumnIndex(idColumn.columnName);

            logIdColumn.columnIndex = result.getColumnIndex(logIdColumn.columnName);

            timestampUtcColumn.columnIndex = result.getColumnIndex(timestampUtcColumn.columnName);
            epochMsColumn.columnIndex = result.getColumnIndex(epochMsColumn.columnName);
            tmmIdColumn.columnIndex = result.getColumnIndex(tmmIdColumn.columnName);

            deviceTimeColumn.columnIndex = result.getColumnIndex(deviceTimeColumn.columnName);
            deviceTimeMsColumn.columnIndex = result.getColumnIndex(deviceTimeMsColumn.columnName);
            deviceTimeUtcColumn.columnIndex = result.getColumnIndex(deviceTimeUtcColumn.columnName);

            moduleColumn.columnIndex = result.getColumnIndex(moduleColumn.columnName);
            sysInfoColumn.columnIndex = result.getColumnIndex(sysInfoColumn.columnName);

            return result;
        }

        /**
         * Inserts the row and returns the rowid, -1 when insert reports failure, or null when an
         * exception is caught. logId, timestampUtc and epochMs default to null, so they are stored
         * as NULL unless the caller sets them.
         */
        public Long insertSystemLog(SystemLogRow row) {
            String  thisActionString = String.format(app.locale, "%s.%s.Insert: ", "LevLib_Sqlite", tag);
            Long result = null;

            try {
                ContentValues values = new ContentValues();

                putLong(values, logIdColumn.columnName, row.logId);

                putString(values, timestampUtcColumn.columnName, row.timestampUtc);
                putLong(values, epochMsColumn.columnName, row.epochMs);
                putLong(values, tmmIdColumn.columnName, row.tmmId);

                putString(values, deviceTimeColumn.columnName, row.deviceTime);
                putLong(values, deviceTimeMsColumn.columnName, row.deviceTimeMs);
                putString(values, deviceTimeUtcColumn.columnName, row.deviceTimeUtc);

                putString(values, moduleColumn.columnName, row.module);
                putString(values, sysInfoColumn.columnName, row.sysInfo);

                result = database.insert(tableName, null, values); // -1 if failed
                if (result > -1) {
                    row.rowId = result;
                    // New rows usually reach this branch because logId defaults to null. The
                    // negated current adjusted time is then written as LogID, for example 5000 ms
                    // becoming -5000.
                    if (row.logId == null) {
                        // fall back to the negated current time as log id
                        row.logId = 0 - logger.nowAdjusted().getTime();

                        ContentValues update = new ContentValues();
                        putLong(update, logIdColumn.columnName, row.logId);
                        database.update(tableName, update, String.format(app.locale, "RowID=%d", row.rowId), null);
                    }
                } else {
                    row.rowId = null;
                }

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Sets LogID on the row with the given _id. It returns true only if at least one row
         * matched, and false on no match or on an exception.
         */
        public boolean updateSystemLog(Long rowId, Long logId) {
            boolean result = false;
            String thisActionString = String.format(app.locale, "%s.%s.Update: ", "LevLib_Sqlite", tag);
            try {
                ContentValues values = new ContentValues();
                values.put(logIdColumn.columnName, logId);

                int i = database.update(tableName, values, String.format(app.locale, "_id=%d", rowId), null);
                if (i > 0) {
                    result = true;
                }

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }

        /**
         * Rebuilds a row from the cursor's current position. The module and sysInfo cells must be
         * non-NULL for toString, otherwise the exception is logged and the partly filled row is
         * returned.
         */
        public SystemLogRow rowFromCursor(Cursor rs) {
            String thisActionString = String.format(app.locale, "%s.%s.getrowClassFromSelect(rs): ", "LevLib_Sqlite", tag);
            SystemLogRow result = null;
            try {
                // The no-argument constructor stamps the current time and tmmId first. The cells
                // read below then overwrite those values with the stored ones, including NULLs.
                result = new SystemLogRow();

                result.rowId = (Long) readField(idColumn, rs);
                if (readField(logIdColumn, rs) != null) {
                    result.logId = (Long) readField(logIdColumn, rs);
                } else {
                    result.logId = null;
                }

                result.timestampUtc = (String) readField(timestampUtcColumn, rs);
                result.epochMs = (Long) readField(epochMsColumn, rs);
                result.tmmId = (Long) readField(tmmIdColumn, rs);

                result.deviceTime = (String) readField(deviceTimeColumn, rs);
                result.deviceTimeMs = (Long) readField(deviceTimeMsColumn, rs);
                result.deviceTimeUtc = (String) readField(deviceTimeUtcColumn, rs);

                result.module = readField(moduleColumn, rs).toString();
                result.sysInfo = readField(sysInfoColumn, rs).toString();

            } catch (Exception ex) {
                app.logException(thisActionString, ex, null);
            }

            return result;
        }
    }

}
