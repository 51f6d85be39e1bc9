/*
 * Gives one client database access over one of two paths, picked by
 * settings.connectionOptions.useGateway: a direct JDBC connection through DriverManager, or a
 * socket gateway that exchanges serialized Java objects. Callers make sure a connection is live
 * with testDbConnection or testGatewayConnection, each of which opens one when none is open. They
 * then run statements or gateway function calls, and finish with closeConnection, which goes to
 * the gateway close when the gateway flag is set. Both paths measure the offset between the device
 * clock and the server clock and pass it to logger.updateDateDiff only when the round trip lasted
 * between 0 and 5000 ms, exclusive. The inner GatewayConnector shares logText, startTimeMs and the
 * onConnect and onExecute hooks with its outer instance.
 */
package app.data.table;

import android.os.SystemClock;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class DatabaseConnection
{
  public String logTag = "DatabaseCommon";
  public String version = "version 4.1 last modified 2015-12-23 13:20";
  // props
  public DateTimeHelper logger;
  public ActionLog.Config options = null;
  public String server = "MyServer";
  public String database = "MyDatabase";
  public String databaseOwner = "MyDatabaseOwner";
  /**
   * Last server epoch millisecond value read by testDbConnection. It is static, so every instance
   * sees the latest reading, and it stays null until a test query succeeds.
   */
  public static Long dbUtcMs;
  /**
   * Plain static counters shared by every instance, changed only with += and -=. They are raised
   * on each successful open and lowered when a still-open connection is closed through
   * closeConnection or closeGatewayConnection.
   */
  public static int activeConnectionCount, activeGatewayConnectionCount;
  /**
   * Passed to Statement.setQueryTimeout in createReadOnlyStatement.
   */
  public int queryTimeout = 45; // seconds
  /**
   * Passed to DriverManager.setLoginTimeout just before each JDBC connect.
   */
  public int loginTimeout = 10; // seconds
  /**
   * Built at field initialization from the placeholder server and database values, so it never
   * follows later changes to those two fields; the constructor replaces it with options.url.
   */
  public String connectionString = String.format("jdbc:jtds:sqlserver://%s;DatabaseName=%s", server, database);
  public String userName = "user";
  public String password = "pwd";
  public Class<?> driverClass = null;
  public ActionLog settings = null;
  public boolean logPerformance = true;
  /**
   * SystemClock uptime in ms, set by testDbConnection, testGatewayConnection, executeFunction and
   * testConnection; logPerformance measures elapsed time from it.
   */
  public long startTimeMs;
  public long lastTestTimeMs;
  /**
   * Timestamped trail of gateway events built by appendLog; it is emptied at the start of each
   * connect attempt and when a GatewayConnector is created.
   */
  public String logText = "";
  /**
   * Run inside GatewayConnector.connect after the object streams exist and before closed is
   * cleared.
   */
  public Runnable onConnect = null;
  /**
   * Run by executeFunction after the request has been flushed and before any reply is read, so it
   * can work while the gateway processes the call.
   */
  public Runnable onExecute = null;
  /**
   * Set to this in the constructor; logPerformance reads startTimeMs through it, so it must be set
   * before logPerformance is called.
   */
  public DatabaseConnection self;
  public Connection dbConnection;
  public GatewayConnector gatewayConnector;

  /**
   * Copies connection settings from options over the field defaults. The JDBC driver class is
   * loaded only when the gateway is not used, so driverClass stays null on the gateway path and
   * finalize skips its notify step. Any exception is passed to settings.logException, and the
   * fields after the failing step keep their defaults.
   */
  public DatabaseConnection(ActionLog.Config options, ActionLog settings)
  {
    String.format("%s.%s.", database, databaseOwner);
    String logCon;
    logCon = logTag + " NEW: ";

    try
    {
      this.settings = settings;
      logger = settings.dateTimeHelper;
      logger.log(String.format("%s %s", logCon, version));

      this.options = options;
      if (! this.settings.connectionOptions.useGateway)
        driverClass = Class.forName(options.driver);
      self = this;
      server = options.server;
      database = options.database;
      databaseOwner = options.table_owner;
      String.format("%s.%s.", database, options.table_owner);
      userName = options.username;
      password = options.password;
      connectionString = options.url;
      if (this.settings.verbose)
        logger.log(logCon + "My connection string = "
                + connectionString);
    }
    catch (Exception e)
    {
      this.settings.logException(logCon, e, null);
    }
  }

  /**
   * Renders a value as SQL literal text. Strings get single quotes with inner quotes doubled, so
   * O'Brien becomes 'O''Brien'. Timestamps are formatted by logger as 'yyyy-MM-dd HH:mm:ss'. Long
   * and Integer use %d. Double uses %f in the default locale, which gives six decimals, and any
   * comma is then turned into a dot, so 1.5 becomes 1.500000 in any locale. Every other type,
   * Boolean included, gives null.
   */
  public String toSqlValue(Object value)
  {
    String ToSql = null;
    if (value == null)
      ToSql = "null";
    else if (value instanceof String)
      ToSql = String.format("'%s'",((String) value)
              .replaceAll("'", "''"));
    else if (value instanceof Timestamp)
    {
      Timestamp val = (Timestamp) value;
      ToSql = String.format("'%s'", logger.formatDate2(val, "yyyy-MM-dd HH:mm:ss", null, null));
    }
    else if (value instanceof Long)
    {
      ToSql = String.format("%d", (Long) value);
    }
    else if (value instanceof Double)
      ToSql = String.format("%f", (Double) value).replace(",", ".");
    else if (value instanceof Integer)
      ToSql = String.format("%d", (Integer) value);
    return ToSql;
  }

  /**
   * Same conversion as toSqlLiteralWithLimit with no length cap on strings.
   */
  public String toSqlLiteral(Object value)
  {
    return toSqlLiteralWithLimit(value, null);
  }

  /**
   * Strings are cut to maxStringLength before escaping, so the limit counts raw characters and the
   * literal can come out longer. For example, a limit of 3 on a'bc keeps a'b, which becomes
   * 'a''b'. Numbers are formatted with settings.locale. Boolean gives TRUE or FALSE. Any other
   * type gives null.
   */
  public String toSqlLiteralWithLimit(Object value, Integer maxStringLength)
  {
    String ToSql = null;
    if (value == null)
      ToSql = "null";
    else if (value instanceof String)
    {
      String val = (String) value;
      if ((maxStringLength != null)
              && (val.length() > maxStringLength))
        val = val.substring(0, maxStringLength);
      ToSql = String.format("'%s'", val.replaceAll("'", "''").replaceAll("\"", "\\\""));
    }
    else if (value instanceof Timestamp)
    {
      Timestamp val = (Timestamp) value;
      ToSql = String.format("'%s'", logger.formatDate2(val, "yyyy-MM-dd HH:mm:ss", null, null));
    }
    else if (value instanceof Long)
    {
      Long val = (Long) value;
      ToSql = String.format(settings.locale, "%d", val);
    }
    else if (value instanceof Double)
    {
      Double val = (Double) value;
      // Unlike toSqlValue, this output is not post-processed, so its decimal separator is whatever
      // settings.locale uses.
      ToSql = String.format(settings.locale, "%f", val);
    }
    else if (value instanceof Integer)
    {
      Integer val = (Integer) value;
      ToSql = String.format(settings.locale, "%d", val);
    }
    else if (value instanceof Boolean)
    {
      Boolean val = (Boolean) value;
      ToSql = String.format("%s", val ? "TRUE" : "FALSE");
    }
    return ToSql;
  }

  /**
   * In gateway mode the close is handed to closeGatewayConnection. Otherwise the counter is
   * lowered before close() is called, so a close that throws still leaves the count lowered.
   * dbConnection itself is not cleared, so a later testDbConnection sees isClosed() true and opens
   * a new connection.
   */
  public void closeConnection(String logPrefix)
  {
    String logCon = String.format("%s.CloseDBConnection (%s): ", logTag, logPrefix);
    if (settings.connectionOptions.useGateway)
    {
      closeGatewayConnection(logCon);
      return;
    }
    if (dbConnection != null)
    {
      try
      {
        if (!dbConnection.isClosed())
        {
          activeConnectionCount -= 1;
          logger.log(String.format("%s Closing, new ActiveConnectionCount=%d",
                  logCon, activeConnectionCount));
          dbConnection.close();
        }
        else
          logger.log(logCon + "Already Closed");
      }
      catch (Exception e)
      {
        logger.log(String.format("%s close Exception: %s", logCon, e.getMessage()));
      }
    }
    else
      logger.log(logCon + "No myDBConnection object");
  }

  /**
   * The hooks are cleared first, so a later connect on the same instance does not run callbacks
   * left over from the previous session. The counter is only lowered when the connector still
   * reports open.
   */
  public void closeGatewayConnection(String logCon)
  {
    logCon = String.format("%s.CloseGatewayConnection (%s): ", logTag, logCon);
    onConnect = null;
    onExecute = null;
    if (gatewayConnector != null)
    {
      try
      {
        if (!gatewayConnector.closed)
        {
          activeGatewayConnectionCount -= 1;
          logger.log(String.format("%s Closing, new ActiveGatewayConnectionCount=%d",
                  logCon, activeGatewayConnectionCount));
          gatewayConnector.closeGateway();
        }
        else
          logger.log(logCon + "Already Closed");
      }
      catch (Exception e)
      {
        logger.log(String.format("%s close Exception: %s", logCon, e.getMessage()));
      }
    }
    else
      logger.log(logCon + "No myGatewayConnector object");
  }

  /**
   * Reuses a live JDBC connection or opens one, then times the query tmm_getepochms() with
   * Calendar readings taken before and after. The offset is the server value minus the start time.
   * For example, a start of 1000, a server value of 1800 and a 50 ms query pass 800 to
   * logger.updateDateDiff. The method returns true once the value is read, even when the offset is
   * rejected for timing, and false after any exception.
   */
  public boolean testDbConnection(String logPrefix)
  {
    String logCon = String.format("%s.testDBConnection (%s): ", logTag, logPrefix);
    String query = "";
    boolean result = false;
    Statement stmt = null;
    try
    {
      startTimeMs = SystemClock.uptimeMillis();
      if (!((dbConnection != null)
              && (dbConnection.isClosed() == false)))
      {
        if (dbConnection != null)
          if (dbConnection.isClosed())
            logger.log((logCon + " isClosed"));
        result = openDbConnection(logPrefix, false);
      }
      else
        result = true;
      if (result == false)
        return result;
      // Reset here so that any failure in the query steps below leaves the method returning false.
      result = false;
      // If the statement cannot be created this is null, the executeQuery call throws, and the
      // generic catch ends the test with false.
      stmt = createReadOnlyStatement(logCon);
      
      query = " SELECT tmm_getepochms() ";
      long Zms = Calendar.getInstance().getTimeInMillis();
      ResultSet rs = stmt.executeQuery(query);
      long Ems = Calendar.getInstance().getTimeInMillis();
      long queryDiff = Ems - Zms;
      rs.next();
      dbUtcMs = rs.getLong(1);
      logger.log(String.format("%s Epochms = %d %s", logCon, Ems, logger.formatUtc(Ems, "yyyy-MM-dd HH:mm:ss.SSS z")));
      logger.log(String.format("%s dbUTCms = %d %s", logCon, dbUtcMs, logger.formatUtc(dbUtcMs, "yyyy-MM-dd HH:mm:ss.SSS z")));
      // Measured from the start of the query rather than its midpoint, so the offset includes the
      // whole round trip.
      long dbDateDiffms = dbUtcMs - Zms;
      // An offset is trusted only when the round trip took 1 to 4999 ms; 0 ms or 5000 ms and more
      // is logged instead of applied.
      if (!((queryDiff > 0) && (queryDiff < 5000)))
      {
        settings.logMessage(logCon, String.format("queryDiff=%d Too long to set_dbDateDiffms(%d)",
                queryDiff, dbDateDiffms), null, null);
      }
      else
        logger.updateDateDiff(dbDateDiffms);
      result = true;
     }
    catch (SQLException e)
    {
      logger.log(String.format("%s SQLException: %s :: %s", logCon, e.getMessage(), query));
      result = false;
    }
    catch (Exception e)
    {
      // result is already false on every path that reaches here, so the method returns false.
      settings.logException(logCon, e, null);
    }
    finally
    {
      endStatement(logCon, stmt);
    }
    return result;
  } // public boolean testDbConnection (String logPrefix)

  /**
   * In transactional mode this commits what the statement did; createReadOnlyStatement turned
   * autoCommit off, so without this commit the work would not be committed. The commit runs even
   * when stmt is null. A failed commit is logged and the statement is still closed.
   */
  public void endStatement(String logCon, Statement stmt)
  {
    // called in Finally block after query
    if (options.transactional)
      try
      {
        if (dbConnection != null)
        {
          if (dbConnection.isClosed() == false)
            dbConnection.commit();
        }
      }
      catch (SQLException e)
      {
    		e.printStackTrace();
        logger.log(String.format("%s myDBConnection.commit() SQLException: %s",
                logCon, e.getMessage()));
      }
    if (stmt != null)
      try
      {
        stmt.close();
      }
      catch (Exception e)
      {
        logger.log(String.format("%s stmt.close() Exception: %s",
                logCon, e.getMessage()));
      }
  }

  /**
   * Creates a forward-only, read-only statement with queryTimeout in seconds. It needs a non-null
   * dbConnection, and it returns null when creation fails, with the exception only logged. In
   * transactional mode autoCommit is switched off here, which is why endStatement commits.
   */
  public Statement createReadOnlyStatement(String logCon)
  {
    Statement stmt = null;
    try
    {
      stmt = dbConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY);
      stmt.setQueryTimeout(queryTimeout);
      if (options.transactional)
        dbConnection.setAutoCommit(false);
    }
    catch (Exception e)
    {
      logger.log(String.format("%s CreateStatementReadOnly Exception: %s",
              logCon, e.getMessage()));
    }
    finally
    {
    }
    return stmt;
  }

  /**
   * DriverManager.setLoginTimeout is process-wide, so this also sets the timeout for any other
   * DriverManager connections. The counter rises only after getConnection succeeds. The result is
   * true on success; on failure the method logs (unless quiet) and returns false.
   */
  public boolean openDbConnection(String logPrefix, boolean quiet)
  {
    String logCon = String.format("%s.NewDBConnection (%s): ", logTag, logPrefix);
    boolean result = false;

    if ((quiet == false) && settings.verbose)
      logger.log(logCon + "url=" + connectionString);

    try
    {
      DriverManager.setLoginTimeout(loginTimeout);
      dbConnection = DriverManager.getConnection(connectionString,
              userName, password);
      if (quiet == false)
        logger.log(logCon + "New Database connection OK.");
      activeConnectionCount += 1;
      logger.log(String.format("%s new ActiveConnectionCount=%d", logCon, activeConnectionCount));
      result = true;
    }
    catch (Exception e)
    {
      if (quiet == false)
      {
        logger.log(logCon + "SqlConnection Exception="
                + e.getMessage());
        logger.log(logCon + "Database connection failed.");
      }
      try
      {
        // getConnection threw before assignment, so this refers to whatever connection the field
        // held before the call.
        if (dbConnection != null)
          if(!dbConnection.isClosed())
            dbConnection.close();
      }
      catch (Exception e2)
      {
        logger.log(String.format("%s close Exception: %s",
                logCon, e2.getMessage()));
      }
    }
    finally
    {
    }
    return result;
  }
  
  /**
   * The connector is created once and then reused across reconnects. connect() returns false
   * without throwing when the connector is already open or its socket factory is missing; that
   * case is logged as FAILED and returns false without touching the counter.
   */
  public boolean openGatewayConnection(String logPrefix, boolean quiet)
  {
    String logCon = String.format("%s.NewGatewayConnector (%s): ", logTag, logPrefix);
    boolean result = false;

    if ((quiet == false) && settings.verbose)
      logger.log(logCon + "url=" + connectionString);

    try
    {
      if (gatewayConnector == null)
      {
        gatewayConnector = new GatewayConnector();
      }
      if (gatewayConnector.connect() == false)
      {
        logger.log(logCon + "New Gateway connection FAILED.");
      }
      else
      {
        if (quiet == false)
          logger.log(logCon + "New Gateway connection OK.");
        activeGatewayConnectionCount += 1;
        logger.log(String.format("%s new ActiveGatewayConnectionCount=%d",
                logCon, activeGatewayConnectionCount));
        result = true;
      }
    }
    catch (Exception e)
    {
      if (quiet == false)
      {
        logger.log(logCon + "Gateway connection failed.");
      }
      try
      {
        if (gatewayConnector != null)
          if(!gatewayConnector.closed)
            gatewayConnector.closeGateway();
      }
      catch (Exception e2)
      {
        logger.log(String.format("%s close Exception: %s",
                logCon, e2.getMessage()));
      }
    }
    finally
    {
    }
    return result;
  }

  /**
   * Reuses an open gateway or opens one. When options.testGateway is set, success also depends on
   * a round-trip clock test, which is itself skipped if another test passed within the last 2000
   * ms. Otherwise a live connection alone counts as success. Any exception gives false.
   */
  public boolean testGatewayConnection(String logPrefix)
  {
    String logCon = String.format("%s.testGatewayConnection (%s): ", logTag, logPrefix);
    boolean result = false;
    try
    {
      startTimeMs = SystemClock.uptimeMillis();
      if (!((gatewayConnector != null)
              && (gatewayConnector.closed == false)))
      {
        if (gatewayConnector != null)
          if (gatewayConnector.closed)
            logger.log((logCon + " isClosed"));
        result = openGatewayConnection(logPrefix, false);
      }
      else
        result = true;
      if (result == true)
      {
        if (options.testGateway)
          result = gatewayConnector.testConnection();
      }
      else
        result = false;
    }
    catch (Exception e)
    {
      result = false;
      settings.logException(logCon, e, null);
    }
    finally
    {
    }
    return result;
  } // public boolean testGatewayConnection (String logPrefix)

  /**
   * Elapsed seconds are uptime minus startTimeMs, so the figure covers everything since the last
   * test or execute that set it. For example, a start of 10000 and now 12345 logs 2.345 seconds. A
   * null table logs as no rows, and a count of 1 drops the plural s.
   */
  public void logPerformance(String filename, DataTable table, String logPrefix)
  {
    if (!logPerformance) return;
    if (table == null)
      logger.log(String.format("%s LogPerformance: no rows in %.3f seconds. %s",
              filename, (SystemClock.uptimeMillis() - self.startTimeMs) / 1000.0,
              logPrefix));
    else
    {
      int count = table.rows.length;
      logger.log(String.format("%s LogPerformance: %d row%s in %.3f seconds. %s",
              filename, count, (count == 1) ? "" : "s",
              (SystemClock.uptimeMillis() - self.startTimeMs) / 1000.0,
              logPrefix));
    }
  } // public void logPerformance (String filename, DataTable table, String logPrefix)

  /**
   * Closes an open JDBC connection without lowering activeConnectionCount, and does not close the
   * gateway. notifyAll on the driver Class object wakes any threads waiting on that monitor.
   */
  @Override
  public void finalize()
  {
    String logCon = String.format("%s.finalize: ", logTag);
    try
    {
      if (dbConnection != null)
      {
        try
        {
          if (!dbConnection.isClosed())
            dbConnection.close();
        }
        catch (SQLException e)
        {
          settings.logException(logCon, e, null);
        }
      }
      if (driverClass != null)
      {
        try
        {
          synchronized (driverClass)
          {
            driverClass.notifyAll();
          }
        }
        catch (Exception e)
        {
          logger.log(String.format("%s Exception: %s", logCon, e.getMessage()));
        }
      }
    }
    finally
    {
    }
  }

  /**
   * Inner, non-static class: it reads settings, logger and logTag from its outer
   * DatabaseConnection and writes the outer logText and startTimeMs. Results of the last function
   * call are kept in dataResult and outResult. run() performs executeFunction with null arguments.
   */
  public class GatewayConnector implements Runnable
  {

    public String status = "NotConnected";
    /**
     * Index into settings.hosts and settings.ports taken at each connect; it is the index passed
     * to settings.reportHostFailure.
     */
    public int hostIndex = 0;
    public DataTable dataResult = null;
    public DataTable outResult = null;
    public long lastTestTimeMs = 0;
    public int connectTimeout = 8000; // 8 seconds
    public int soTimeout = 16000;     // 16 seconds
    public SSLSocketFactory sslSocketFactory;
    public SocketFactory socketFactory;
    
    public Socket socket = null;
    public OutputStream outputStream = null;
    public ObjectOutputStream objectOut = null;
    public InputStream inputStream = null;
    public ObjectInputStream objectIn = null;
    /**
     * Starts true so connect() may proceed, and is set false only at the end of a fully successful
     * connect; closeGateway sets it back.
     */
    public boolean closed = true;
    /**
     * Read once when the connector is built and sent with every function call.
     */
    public Integer clientId = settings.client.id;

    /**
     * Replaces the field defaults with the factories and timeouts from settings, and empties the
     * outer logText.
     */
    public GatewayConnector()
    {
      sslSocketFactory = settings.sslSocketFactory;
      socketFactory = settings.socketFactory;
      connectTimeout = settings.connectTimeout;
      soTimeout = settings.readTimeout;
      logText = "";
    }

    /**
     * The text close is sent to the peer before the streams and socket are shut. Each step has its
     * own try, so one failure does not skip the later steps. The output references and the socket
     * are nulled, which lets the catch in executeFunction detect a closed gateway by objectOut
     * being null. The result is true unless logging itself throws.
     */
    public boolean closeGateway()
    {
      boolean result = false;
      String logCon = String.format("%s.LevGatewayPG_Connector.close: ", logTag);
      try
      {
        logger.log(logCon);
        try
        {
          if (objectOut != null)
          {
            objectOut.writeObject("close");
            objectOut.flush();
            objectOut.close();
          }
        }
        catch (Exception e2) { }
        try
        {
          if (outputStream != null)
            outputStream.close();
        }
        catch (Exception e2) { }
        try
        {
          if (socket != null)
            socket.close();
        }
        catch (Exception e2) { }
        objectOut = null;
        outputStream = null;
        socket = null;
        closed = true;
        result = true;
      }
      catch (Exception e)
      {
				e.printStackTrace();
        logger.log(String.format("%s Exception: %s",
                logCon, e.getMessage()));
      }
      finally
      {
      }
      return result;
    }

    /**
     * Returns false without any network work when the connector is already open or the needed
     * factory is null. The host and port come from settings.currentHostIndex. Timeouts and refused
     * connections are reported to settings.reportHostFailure with that index; other failures are
     * not reported. Every failure calls closeGateway so no half-built streams remain.
     */
    public boolean connect()
    {
      boolean result = false;
      String logCon = String.format("%s.LevGatewayPG_Connector.connect: ", logTag);
      try
      {
        logger.log(logCon.concat(settings.useSsl?"SSL":"NOSSL"));
        if (closed == false)
        {
          logger.log(logCon+"Already connected");
          return result;
        }
        if (settings.useSsl)
        {
          if (sslSocketFactory == null)
          {
            logger.log(logCon.concat("LTA.mySSLSocketFactory == null"));
            return result;
          }
        }
        else
        {
          if (socketFactory == null)
          {
            logger.log(logCon.concat("LTA.mySocketFactory == null"));
            return result;
          }
        }
        logText = "";
        appendLog(DatabaseConnection.this, "Connect_TRY");
        hostIndex = settings.currentHostIndex;
        String remoteHost = settings.hosts[hostIndex];
        int remotePort = settings.ports[hostIndex];
        logger.log(String.format(settings.locale, "%s Remote: host: %s, port: %d", logCon, remoteHost, remotePort));
        if (settings.useSsl)
        {
          // A factory that returns a socket of another class makes this cast throw, which ends in
          // the generic catch.
          socket = (SSLSocket) sslSocketFactory.createSocket();
        }
        else
        {
          socket = socketFactory.createSocket();
        }
        socket.connect(new InetSocketAddress(remoteHost, remotePort), connectTimeout);
        // Each later blocking read waits at most soTimeout ms and then throws
        // SocketTimeoutException.
        socket.setSoTimeout(soTimeout);
        status = String.format(settings.locale, "%s : %d",
                socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
        logger.log(String.format(settings.locale, "%s Connect Local: host:port %s",
                logCon, status));
        outputStream = socket.getOutputStream();
        // The output stream is created before the input stream because the ObjectOutputStream
        // constructor writes a stream header and the ObjectInputStream constructor blocks until it
        // reads the peer's header.
        objectOut = new ObjectOutputStream (outputStream);
        inputStream = socket.getInputStream();
        objectIn = new ObjectInputStream (inputStream);
        lastTestTimeMs = 0;
        logger.nowUtcMillis();
        appendLog(DatabaseConnection.this, "Connect_OK");
        // Runs while closed is still true; an exception from the hook lands in the generic catch
        // and closes the connection.
        if (onConnect != null)
        {
          onConnect.run();
        }
        closed = false;
        result = true;
      }
      catch (SocketTimeoutException e)
      {
        logger.log(String.format("%s SocketTimeoutException: %s", logCon, e.getMessage()));
        appendLog(DatabaseConnection.this, "Connect_FAIL_ste");
        settings.reportHostFailure(hostIndex,"SocketTimeoutException");
        closeGateway();
      }
      catch (ConnectException e)
      {
        logger.log(String.format("%s ConnectException: %s", logCon, e.getMessage()));
        appendLog(DatabaseConnection.this, "Connect_FAIL_ce");
        settings.reportHostFailure(hostIndex,"ConnectException");
        closeGateway();
      }
      catch (Exception e)
      {
				e.printStackTrace();
        logger.log(String.format("%s Exception: %s", logCon, e.getMessage()));
        appendLog(DatabaseConnection.this, "Connect_FAIL_e");
        closeGateway();
      }
      finally
      {
      }
      return result;
    }

    /**
     * Sends four objects: a text line, the function name, its parameters and clientId. It then
     * reads String control messages, answering each with an info line. exception is followed by
     * the error text, and the gateway is closed and the error thrown. close closes and stops. end
     * stops with the link kept open. rs_data and rs_out are each followed by metadata and a row
     * set. Other messages are logged and skipped. The method returns false when not connected and
     * true once the loop ends; failures close the gateway and are rethrown with their message.
     */
    public boolean executeFunction(String functionName, String functionParameters) throws Exception
    {
      boolean result = false;
      String logCon = String.format("%s.LevGatewayPG_Connector.execute: ", logTag);
      try
      {
          logger.log(logCon);
          String message;
          // Cleared so that tables from an earlier call never appear as results of this one.
          dataResult = null;
          outResult = null;
          if (closed)
          {
              message = "Not connected";
              logger.log(logCon+message);
          }
          else
          {
              appendLog(DatabaseConnection.this, "Execute..");
              startTimeMs = SystemClock.uptimeMillis();
              Calendar.getInstance().getTimeInMillis();
              message = String.format("executeQuery from %s", status);
              objectOut.writeObject(message);
              objectOut.writeObject(functionName);
              objectOut.writeObject(functionParameters);
              objectOut.writeObject(clientId);
              objectOut.flush();
              message = "executeQuery + functionName + functionParameters + TMM_ID";
              logger.log(logCon+"sent: "+message);
              
              if (onExecute != null) { onExecute.run(); }
              
              boolean reading = true;
              while(reading)
              {
                  message = (String) objectIn.readObject();
                  logger.log(logCon+"received: "+message);
                  objectOut.writeObject(String.format("info from %s - received: %s", status, message));
                  objectOut.flush();
                  if (message.startsWith("exception"))
                  {
                    // close
                    message = (String) objectIn.readObject();
                    appendLog(DatabaseConnection.this, "Execute_GatewayException");
                    closeGateway();
                    throw new Exception(message);
                  }
                  else
                  if (message.startsWith("close"))
                  {
                    // close
                    appendLog(DatabaseConnection.this, "Execute_GatewayClose");
                    closeGateway();
                    reading = false;
                  }
                  else
                  if (message.startsWith("end"))
                  {
                    // end
                    appendLog(DatabaseConnection.this, "Execute_GatewayEnd");
                    reading = false;
                  }
                  else
                  if (message.startsWith("rs_data"))
                  {
                    // reads data
                    appendLog(DatabaseConnection.this, "Execute_GatewayData");
                    CRowMetaData metaData = (CRowMetaData) objectIn.readObject();
                    CDataRowSet rowSet = (CDataRowSet) objectIn.readObject();
                    // When either object is null the matching result stays null.
                    if ((rowSet != null)&&(metaData != null))
                    {
                      dataResult = new DataTable(rowSet, metaData);
                    }
                  }
                  else
                  if (message.startsWith("rs_out"))
                  {
                    // reads data
                    appendLog(DatabaseConnection.this, "Execute_GatewayOut");
                    CRowMetaData metaData = (CRowMetaData) objectIn.readObject();
                    CDataRowSet rowSet = (CDataRowSet) objectIn.readObject();
                    if ((rowSet != null)&&(metaData != null))
                    {
                      outResult = new DataTable(rowSet, metaData);
                    }
                  }
                  else
                  {
                    appendLog(DatabaseConnection.this, "Execute_Gateway?".concat(message));
                  }
              }
              // outside of while loop
              logger.log(logCon+"read loop ended");
              result = true;
          }
      }
      catch (SocketTimeoutException e)
      {
        String message = String.format("%s SocketTimeoutException: %s", logCon, e.getMessage());
        logger.log(message);
        // Tells the peer about the timeout before closing; if this write fails, the new exception
        // leaves the method instead of the rethrow below.
        objectOut.writeObject(String.format("info from %s - SocketTimeoutException", status));
        appendLog(DatabaseConnection.this, "Execute_FAIL_ste");
        closeGateway();
        throw new Exception(e.getMessage());
      }
      catch (IOException e)
      {
				e.printStackTrace();
        String message = String.format("%s IOException: %s", logCon, e.getMessage());
        logger.log(message);
        try
        {
          if (objectOut != null)
            objectOut.writeObject(String.format("info from %s - IOException", status));
        }
        catch (Exception e2) { }
        appendLog(DatabaseConnection.this, "Execute_FAIL_ioex");
        closeGateway();
        throw new Exception(e.getMessage());
      }
      catch (Exception e)
      {
				e.printStackTrace();
        String message = String.format("%s Exception: %s", logCon, e.getMessage());
        logger.log(message);
        // the stream is already gone when the gateway reported an exception
        if (objectOut != null)
          objectOut.writeObject(String.format("info from %s - Exception", status));
        appendLog(DatabaseConnection.this, "Execute_FAIL_e");
        closeGateway();
        throw new Exception(e.getMessage());
      }
      finally
      {
      }
      return result;
    }

    /**
     * A success is cached for 2000 ms. For example, a last test at 100000 and now 101500 returns
     * true with no traffic, because 102000 is greater than 101500. Otherwise the method sends a
     * request, reads one reply and acknowledges it. A reply starting with getUTCms is followed by
     * a Long gateway time, from which the clock offset is computed and reported back. The method
     * returns true even when the reply has another prefix, and false when closed or on any
     * exception.
     */
    public boolean testConnection()
    {
      boolean result = false;
      String logCon = String.format("%s.LevGatewayPG_Connector.testConnection: ", logTag);
      long now = logger.nowUtcMillis();
      if (lastTestTimeMs+2000>now)
      {
        logger.log(logCon + "Previous testConnection still valid");
        return true;
      }
      try
      {
        logger.log(logCon);
        if (closed)
        {
          String message = "Not connected";
          logger.log(logCon+message);
        }
        else
        {
          appendLog(DatabaseConnection.this, "Test..");
          startTimeMs = SystemClock.uptimeMillis();
          long Zms = Calendar.getInstance().getTimeInMillis();
          String message = String.format("get_getUTCms from %s", status);
          objectOut.writeObject(message);
          objectOut.flush();
          logger.log(logCon+"sent: "+message);
          message = (String) objectIn.readObject();
          logger.log(logCon+"received: "+message);
          objectOut.writeObject(String.format("info from %s - received: %s", status, message));
          objectOut.flush();
          if (message.startsWith("getUTCms"))
          {
            long Pms = (Long) objectIn.readObject();
            long Ems = Calendar.getInstance().getTimeInMillis();
            long queryDuration = Ems-Zms;
            // Only logged. For example, a start of 1000 and an end of 1200 give 1100, while the
            // offset below still uses the start time.
            long halfway = Zms + queryDuration/2;
            logger.log(String.format("%s Start    Device_ms = %d %s",
                    logCon, Zms, logger.formatUtc(Zms, "yyyy-MM-dd HH:mm:ss.SSS z")));
            logger.log(String.format("%s End      Device_ms = %d %s",
                    logCon, Ems, logger.formatUtc(Ems, "yyyy-MM-dd HH:mm:ss.SSS z")));
            logger.log(String.format("%s Average  Device_ms = %d %s",
                    logCon, halfway, logger.formatUtc(halfway, "yyyy-MM-dd HH:mm:ss.SSS z")));
            logger.log(String.format("%s Gateway   getUTCms = %d %s",
                    logCon, Pms, logger.formatUtc(Pms, "yyyy-MM-dd HH:mm:ss.SSS z")));
            long dbDateDiffms = Pms - Zms;
            message = String.format("dbDateDiffms = %dms (%s)",
                    dbDateDiffms,
                    logger.formatFullDuration(dbDateDiffms));
            logger.log(String.format("%s %s", logCon, message));
            objectOut.writeObject(String.format("info from %s - %s", status, message));
            message = String.format("queryDiff = %dms (%s)",
                    queryDuration,
                    logger.formatFullDuration(queryDuration));
            logger.log(String.format("%s %s", logCon, message));
            objectOut.writeObject(String.format("info from %s - %s", status, message));
            objectOut.flush();
            // As in testDbConnection, only a round trip of 1 to 4999 ms updates the offset; other
            // durations are reported but not applied.
            if (!((queryDuration > 0) && (queryDuration < 5000)))
            {
            }
            else
              logger.updateDateDiff(dbDateDiffms);
          }
          message = "end of test";
          logger.log(logCon+message);
          appendLog(DatabaseConnection.this, "Test_OK");
          // Taken from logger.nowUtcMillis, the same clock the 2000 ms cache check reads.
          lastTestTimeMs = logger.nowUtcMillis();
          result = true;
        }
      }
      catch (IOException e)
      {
				e.printStackTrace();
        String message = String.format("%s IOException: %s", logCon, e.getMessage());
        logger.log(message);
        appendLog(DatabaseConnection.this, "Test_FAIL_ioex");
        closeGateway();
      }
      catch (Exception e)
      {
				e.printStackTrace();
        String message = String.format("%s Exception: %s", logCon, e.getMessage());
        logger.log(message);
        appendLog(DatabaseConnection.this, "Test_FAIL_e");
        closeGateway();
      }
      finally
      {
      }
      return result;
    }

    /**
     * Runs a function call with null name and parameters on the current connection; failures are
     * only logged, because run() cannot throw checked exceptions.
     */
    @Override
    public void run()
    {
      String logCon = String.format("%s.LevGatewayPG_Connector.run: ", logTag);
      try
      {
        executeFunction(null, null);
      }
      catch (Exception e)
      {
        logger.log(String.format("%s Exception: %s",
                logCon, e.getMessage()));
      }
      finally
      {
      }
    }

    public boolean disconnect()
    {
        return closeGateway();
    }
  } // public class GatewayConnector implements Runnable

  /**
   * Static, so it takes the owning instance explicitly, which lets the inner connector pass
   * DatabaseConnection.this. Each entry is prefixed with the HH:mm:ss.SSS time from
   * logger.nowUtcMillis, giving for example 12:00:01.250 Connect_TRY. Entries are joined with
   * newlines, and a null or empty logText starts over with the new entry.
   */
  public static void appendLog(DatabaseConnection self, String message)
  {
    message = String.format(self.settings.locale, "%s %s",
            self.logger.formatMillis(self.logger.nowUtcMillis(), "HH:mm:ss.SSS")
            , message);
    if ((self.logText == null)
            || (self.logText.length() <= 0))
    self.logText = message;
    else
      self.logText = String.format("%s\n%s", self.logText, message);
  }
} // public class DatabaseConnection
