/*
 * Stores tagged info and error messages in a local SQLite log table and reads them back by tag.
 * Every public method first calls createDb, which opens the database file in the app's databases
 * directory and creates the table on first use. The handle is then kept in a static field for all
 * later calls. Inserts build SQL text from quoted, escaped values, while reads use a bound
 * parameter and turn rows into LogMessage objects.
 */
package com.teltaria.sedonapos.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class LogManager {
  /**
   * Shared static handle opened once by createDb; nothing in this class closes it.
   */
  private static SQLiteDatabase logdb = null;
  /**
   * Records the exception from the most recent failed getLogs read, which itself returns null.
   */
  private static Exception      lastSqlException;

  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  private static void createDb() {
    if (logdb == null) {
      logdb = SQLiteDatabase.openOrCreateDatabase(getDbPath(), null);
      logdb.execSQL("CREATE TABLE IF NOT EXISTS log (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "date DATETIME default current_timestamp, " +
            "type INTEGER, " +
            "tag NVARCHAR(200), " +
            "message NVARCHAR(2000)" +
            ");");
    }
  }

  private static String getDbPath() {
    return Environment.getDataDirectory() + "/data/" + TeltariaPosApp.getContext().getPackageName() + "/databases/" + "log.db";
  }

  public static void i(String tag, String message) {
    // A null or empty tag or message is dropped silently rather than stored.
    if (tag == null || tag.length() == 0 || message == null || message.length() == 0) { return; }
    createDb();

    if (logdb == null) {
      return;
    }

    logdb.execSQL("INSERT INTO log (type, tag, message) "
      + String.format("VALUES(0 , %s, %s)", escapeQuote(tag), escapeQuote(message)));
  }

  public static void e(String tag, String message) {
    if (tag == null || tag.length() == 0 || message == null || message.length() == 0) { return; }
    createDb();

    if (logdb == null) {
      return;
    }

    logdb.execSQL("INSERT INTO log (type, tag, message) "
      + String.format("VALUES(1, %s, %s)", escapeQuote(tag), escapeQuote(message)));
  }

  public static ArrayList<LogMessage> getLogs(String tag) {
    if (tag == null || tag.length() == 0) { throw new IllegalArgumentException("tag cannot be null"); }
    createDb();

    if (logdb == null) {
      return null;
    }
    ArrayList<LogMessage> logMessages = new ArrayList<>();

    Cursor c = null;
    // Cloned because the shared dateFormat is mutable, so setting UTC on the copy leaves
    // dateFormat's own time zone unchanged.
    SimpleDateFormat utcFormat = (SimpleDateFormat) dateFormat.clone();
    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      // Returns the newest 100 rows for the tag. The text from current_timestamp is parsed with
      // the dateFormat pattern in UTC.
      c = logdb.rawQuery(
        "SELECT id, date, type, tag, message FROM log WHERE tag = ? "
        + "ORDER BY date DESC LIMIT 100", new String[] {tag});
      if (c.moveToFirst()) {
        do {
          LogMessage logMessage = new LogMessage();
          logMessage.setId(c.getInt(0));
          logMessage.setDate(utcFormat.parse(c.getString(1)));
          logMessage.setType(c.getInt(2));
          logMessage.setTag(c.getString(3));
          logMessage.setMessage(c.getString(4));

          logMessages.add(logMessage);
        } while (c.moveToNext());
      }
      c.close();
    } catch (Exception e) {
      lastSqlException = e;
      // Any query or date-parse failure discards the partial list and returns null.
      return null;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return logMessages;
  }

  private static String escapeQuote(String value) {
    if (value == null) {
      return "null";
    }
    // Doubling each single quote keeps the value one SQL literal: it's becomes 'it''s'.
    return "'" + value.replace("'", "''") + "'";
  }

}
