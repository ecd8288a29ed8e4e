package com.lanretro.mobile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Detective can help detect the risks like rooted phone or developer option.
 */
public final class Detective {
  /**
   * Defines detected status on developer option.
   *
   * <p>DEV_OPTION_DEFAULT : no value was found for the setting.</p>
   *
   * <p>DEV_OPTION_DISABLED: the setting is present and turned off.</p>
   *
   * <p>DEV_OPTION_ENABLED : the setting is present and turned on.</p>
   */
  public static final int DEV_OPTION_DEFAULT = 0;
  /**
   * The three states are distinct fixed values; callers compare against these constants.
   */
  public static final int DEV_OPTION_DISABLED = 1;
  public static final int DEV_OPTION_ENABLED = 2;

  /**
   * The log tag.
   */
  final static String TAG = "App-Protection";
  static {
    // Runs once, when the class is first loaded.
    Log.d(TAG, String.format("Build: %s", BuildInfo.VERSION));
  }
  /**
   * Common file locations that SU binary will be installed.
   */
  private static final File[] SU_LOCATIONS = new File[] {
    new File("/system/bin/su"), new File("/system/xbin/su"), new File("/sbin/su") };

  /**
   * Get the file path of SU binary file.
   *
   * @return The path, or null if there is no SU binary file.
   */
  private static String getSuperUserFile() {
    // Paths are checked in order and the first match wins. A directory at one of these paths does
    // not count.
    for (File su_file : SU_LOCATIONS) {
      if (su_file.exists() && su_file.isFile()) {
        return su_file.getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * Check whether this device has been rooted.
   *
   * @return true if this device is rooted, otherwise return false.
   */
  public static boolean isRooted() {
    // Only the fixed paths in SU_LOCATIONS are checked.
    return getSuperUserFile() != null;
  }

  /**
   * Check whether developer option has been enabled by user on this device.
   *
   * @param ctx The context of application.
   * @return Return one of the following: DEV_OPTION_DEFAULT, or DEV_OPTION_DISABLED, or
   * DEV_OPTION_ENABLED
   */
  public static int checkDeveloperOption(Context ctx) {
    if (ctx == null) {
      throw new IllegalArgumentException("Context cannot be null!");
    }

    ColValue value;
    // From API 17 the developer setting is read from the global table. On API 16 it is read from
    // the secure table. Below 16 the adb_enabled setting is read instead.
    if (Build.VERSION.SDK_INT >= 17) {
      value = Settings.get(ctx, Settings.URI_GLOBAL, Settings.NAME_DEV_OPT_ENABLED);
    } else if (Build.VERSION.SDK_INT == 16) {
      value = Settings.get(ctx, Settings.URI_SECURE, Settings.NAME_DEV_OPT_ENABLED);
    } else {
      value = Settings.get(ctx, Settings.URI_SECURE, Settings.NAME_ADB_ENABLED);
    }

    // A missing row, a failed query and a null column all end up here.
    if (!value.hasValue) {
      return DEV_OPTION_DEFAULT;
    }
    // Only the exact string "0" means disabled. "1" gives ENABLED, and so does a value stored as a
    // number, because stringValue then stays null.
    return ("0".equals(value.stringValue)) ? DEV_OPTION_DISABLED : DEV_OPTION_ENABLED;
  }

  /**
   * Static utility; not instantiable.
   */
  private Detective() { }

  /**
   * Container class of settings.
   */
  static final class Settings {
    private static final String TAG = "Detective";
    private static final String BASE_URI = "content://settings";
    /**
     * Single-column projection, so the value is always at column index 0.
     */
    private static final String[] SELECT_VALUE = { "value" };

    public static final String NAME_DEV_OPT_ENABLED = "development_settings_enabled";
    public static final String NAME_ADB_ENABLED = "adb_enabled";
    public static final Uri URI_SYSTEM = Uri.parse(String.format("%s/%s", BASE_URI, "system"));
    public static final Uri URI_GLOBAL = Uri.parse(String.format("%s/%s", BASE_URI, "global"));
    public static final Uri URI_SECURE = Uri.parse(String.format("%s/%s", BASE_URI, "secure"));

    /**
     * Get the setting from specified table.
     *
     * @param ctx The context of application.
     * @param uri The base uri to which query is performed.
     * @param key The unique name to query matched value.
     * @return {@link ColValue}.NULL if no value is matching or an exception was thrown.
     */
    public static ColValue get(Context ctx, Uri uri, String key) {
      // If no row matches, the shared empty instance is returned.
      ColValue value = ColValue.NULL;
      Cursor c = null;
      try {
        String[] where_clause_args = new String[] { key };
        // The key is passed as a selection argument, not concatenated into the selection.
        c = ctx.getContentResolver().query(uri, SELECT_VALUE, "name=?", where_clause_args, null);
        if (c != null && c.moveToFirst()) {
          value = ColValue.get(c, 0);
        }
      } catch (Throwable ex) {
        // Any failure, including a Throwable from the cursor, is logged and turned into NULL
        // rather than thrown.
        Log.e(TAG, String.format("Failed to get setting [%s]", key), ex);
        value = ColValue.NULL;
      } finally {
        // The cursor is closed on every path, including after an exception.
        if (c != null) {
          c.close();
        }
      }
      return value;
    }
  }

  /**
   * Represent the object of value by column type.
   */
  static final class ColValue {
    /**
     * An empty ColValue that holds no value.
     */
    public static final ColValue NULL = new ColValue();

    /**
     * These defaults remain when the column type differs; check hasValue and type before reading a
     * field.
     */
    public long intValue = Long.MIN_VALUE;
    public double decValue = Double.MIN_VALUE;
    public String stringValue = null;
    public byte[] blobValue = null;

    public boolean hasValue = false;
    public int type = 0;

    /**
     * Create a ColValue object by cursor and specified column index.
     *
     * @param c cursor object
     * @param colIndex the index of column
     * @return a ColValue created
     * @throws Throwable
     */
    public static ColValue get(Cursor c, int colIndex) throws Throwable {
      ColValue value = new ColValue();
      value.type = c.getType(colIndex);
      // FIELD_TYPE_NULL and any other type leave hasValue false.
      switch (value.type) {
        case Cursor.FIELD_TYPE_INTEGER:
          value.intValue = c.getLong(colIndex);
          value.hasValue = true;
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          value.decValue = c.getDouble(colIndex);
          value.hasValue = true;
          break;
        case Cursor.FIELD_TYPE_STRING:
          value.stringValue = c.getString(colIndex);
          value.hasValue = true;
          break;
        case Cursor.FIELD_TYPE_BLOB:
          value.blobValue = c.getBlob(colIndex);
          value.hasValue = true;
          break;
      }
      return value;
    }
  }
}
