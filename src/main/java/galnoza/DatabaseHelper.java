package galnoza;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Database access of the EtlTool, for PostgreSQL and MySQL/MariaDB.
 * The settings url, user and password come from etltool.properties (the one of the working
 * directory when there is one, else the one shipped); a control file's database settings,
 * when set, take their place.
 */
public final class DatabaseHelper {

    /**
     * Name of the settings file.
     */
    private static final String SETTINGS_FILE = "etltool.properties";

    /**
     * A name a table or a column can have.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,62}");

    /**
     * Logging utility.
     */
    private static final Logger logger = LogManager.getLogger(DatabaseHelper.class);

    /**
     * Settings of the settings file.
     */
    private static final Properties FILE_SETTINGS = loadSettings();

    /**
     * Settings in use.
     */
    private static final Properties settings = new Properties();

    static {
        // settings starts as a copy of the file settings; useSetting later replaces single keys in
        // it, while FILE_SETTINGS stays untouched so every fallback sees the file values.
        settings.putAll(FILE_SETTINGS);
    }

    /**
     * Not instantiated.
     */
    private DatabaseHelper() {
    }

    /**
     * Reads the settings file of the working directory, or the one shipped.
     * @return the settings
     */
    private static Properties loadSettings() {
        // This runs during class initialization, from the FILE_SETTINGS initializer. logger is
        // declared above FILE_SETTINGS, so it is already set when the catch below uses it.
        final Properties properties = new Properties();
        try (InputStream shipped = DatabaseHelper.class.getResourceAsStream("/" + SETTINGS_FILE)) {
            if (shipped != null) {
                properties.load(shipped);
            }
        } catch (IOException exc) {
            logger.error(exc.getMessage());
        }
        // The working directory file is loaded after the shipped one. A key in it replaces the
        // shipped value, and keys found only in the shipped file remain.
        try (InputStream local = new FileInputStream(SETTINGS_FILE)) {
            properties.load(local);
        } catch (IOException exc) {
            EtlRun.log(1, "No ", SETTINGS_FILE, " in the working directory");
        }
        return properties;
    }

    /**
     * Gets a setting in use.
     * @param name url, user or password
     * @return its value
     */
    public static String getSetting(final String name) {
        // An unknown or unset name gives "", never null, so callers can call string methods on the
        // result.
        return settings.getProperty(name, "");
    }

    /**
     * Uses the value of the control when set, else the one of the settings file.
     * @param name the setting
     * @param value the value of the control
     */
    private static void useSetting(final String name, final String value) {
        // A null or empty control value falls back to the file value, not to the value used
        // before. settings is static, so every connection opened afterwards sees the change.
        settings.setProperty(name, value == null || value.isEmpty() ? FILE_SETTINGS.getProperty(name, "") : value);
    }

    /**
     * Opens a connection with the settings of the control.
     * @param control the EtlTool
     * @return the connection, or null when it can not be opened
     */
    public static Connection openConnection(final EtlControl control) {
        // The three settings are set before isPostgres, which reads the url in use.
        useSetting("url", control.databaseUrl);
        useSetting("user", control.databaseUser);
        useSetting("password", control.databasePassword);
        final Properties properties = new Properties();
        properties.setProperty("user", getSetting("user"));
        properties.setProperty("password", getSetting("password"));
        if (isPostgres()) {
            // strings go into NUMERIC and TIMESTAMP columns
            properties.setProperty("stringtype", "unspecified");
        }
        // On failure this gives null instead of an exception; requireConnection turns that null
        // into one.
        try {
            return DriverManager.getConnection(getSetting("url"), properties);
        } catch (SQLException exc) {
            logger.error("Can not open a connection to {}: {}", getSetting("url"), exc.getMessage());
            return null;
        }
    }

    /**
     * Tells why a connection could not be opened.
     * @param connection a connection from openConnection
     * @return the connection
     * @throws SQLException when there is none
     */
    public static Connection requireConnection(final Connection connection) throws SQLException {
        if (connection == null) {
            throw new SQLException("Can not open a connection to " + getSetting("url"));
        }
        return connection;
    }

    /**
     * @return true when the url in use is PostgreSQL's
     */
    public static boolean isPostgres() {
        // This is a substring test on the lower-cased url, so "postgresql" in any case counts. A
        // url that matches neither this nor isMysql makes both insert modes false.
        return getSetting("url").toLowerCase(Locale.ROOT).contains("postgresql");
    }

    /**
     * @return true when the url in use is MySQL's or MariaDB's
     */
    public static boolean isMysql() {
        // True only when "mysql" appears somewhere in the url, in any case.
        return getSetting("url").toLowerCase(Locale.ROOT).contains("mysql");
    }

    /**
     * @return true when the inserts give the ids themselves
     */
    public static boolean usesIdentityInsert() {
        return isPostgres();
    }

    /**
     * @return true when the inserts leave the ids to AUTO_INCREMENT
     */
    public static boolean usesDefaultInsert() {
        return isMysql();
    }

    /**
     * @return true when result sets are scrolled to count and reread their rows
     */
    public static boolean usesScrollableResults() {
        return isPostgres();
    }

    /**
     * @return true when rows are counted with a query of their own
     */
    public static boolean usesCountQuery() {
        // This is always the opposite of usesScrollableResults, so every url that is not
        // PostgreSQL's counts rows with a query and runs queries again.
        return !usesScrollableResults();
    }

    /**
     * @return true when a result set is read again by running its query again
     */
    public static boolean needsRequery() {
        return !usesScrollableResults();
    }

    /**
     * Tells whether a table exists.
     * @param name the table name
     * @param connection the connection
     * @param ignoreCase true to compare the names whatever their case
     * @return true when the table exists
     */
    public static boolean tableExists(final String name, final Connection connection, final boolean ignoreCase) {
        if (connection == null || name == null) {
            return false;
        }
        // All tables of the current catalog are listed and compared here. Passing name as the
        // pattern instead would make _ and % act as wildcards.
        try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "%",
                new String[] {"TABLE"})) {
            while (tables.next()) {
                final String table = tables.getString("TABLE_NAME");
                if (ignoreCase ? table.equalsIgnoreCase(name) : table.equals(name)) {
                    return true;
                }
            }
        } catch (SQLException exc) {
            // A metadata error is logged and reads as a missing table.
            logger.error(exc.getMessage());
        }
        return false;
    }

    /**
     * Reads one integer.
     * @param query the query
     * @param connection the connection
     * @param parameter the parameter of the query, or null
     * @return the integer, 0 when there is none
     */
    private static int queryInt(final String query, final Connection connection, final String parameter) {
        if (connection == null) {
            return 0;
        }
        // Only the first placeholder is bound.
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            if (parameter != null) {
                statement.setString(1, parameter);
            }
            try (ResultSet result = statement.executeQuery()) {
                // getInt gives 0 for SQL NULL, so MAX over an empty table reads as 0. That is the
                // same result as no row, a missing table or a failed query.
                return result.next() ? result.getInt(1) : 0;
            }
        } catch (SQLException exc) {
            EtlRun.log(1, exc.getMessage());
            return 0;
        }
    }

    /**
     * Gets the last id of a table.
     * @param table the table
     * @param idColumn the id column
     * @param connection the connection
     * @return the highest id, 0 when the table is empty or missing
     */
    public static int nextId(final String table, final String idColumn, final Connection connection) {
        // This is the highest id itself, not one more: ids 1, 2 and 7 give 7.
        return queryInt(joinSql("SELECT MAX(", idColumn, ") FROM ", table), connection, null);
    }

    /**
     * Gets the id of the named row.
     * @param table the table
     * @param idColumn the id column
     * @param nameColumn the name column
     * @param name the name
     * @param connection the connection
     * @return the id, 0 when there is no such row
     */
    public static int nextId(final String table, final String idColumn, final String nameColumn,
            final String name, final Connection connection) {
        // Without ORDER BY, when several rows share the name, the id of any of them may come back.
        return queryInt(joinSql("SELECT ", idColumn, " FROM ", table, " WHERE ", nameColumn, "=?"), connection, name);
    }

    /**
     * Counts the values of a column.
     * @param table the table
     * @param column the column
     * @param connection the connection
     * @return the number of rows with a value
     */
    public static int countRows(final String table, final String column, final Connection connection) {
        // COUNT of a column skips NULLs: three rows, one of them NULL, give 2.
        return queryInt(joinSql("SELECT COUNT(", column, ") FROM ", table), connection, null);
    }

    /**
     * Selects the values of a column, those of an initial range when one is given.
     * @param table the table
     * @param column the column
     * @param range "" for all, or a range of initials such as "A-H" or "0-9"
     * @param order asc or desc
     * @param connection the connection
     * @return the values, scrollable where the database scrolls them, closing their statement when they
     *         are closed; null on error
     */
    public static ResultSet select(final String table, final String column, final String range,
            final String order, final Connection connection) {
        if (connection == null) {
            return null;
        }
        // The initial is upper-cased before the comparison and both bounds are included, so "A-H"
        // takes "apple" and "Hotel".
        final String where = range.isEmpty() ? "" : joinSql(" WHERE UPPER(SUBSTR(", column, ",1,1)) BETWEEN ? AND ?");
        try {
            // The statement is not in a try-with-resources because it must outlive this method;
            // closeOnCompletion below closes it together with its result set.
            final PreparedStatement statement = connection.prepareStatement(
                    joinSql("SELECT ", column, " FROM ", table, where, " ORDER BY ", column, " ", order),
                    usesScrollableResults() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // Closing the returned result set is then enough to release the statement too.
            statement.closeOnCompletion();
            if (!range.isEmpty()) {
                // The range is two bounds around one dash: "0-9" gives 0 and 9.
                final String[] bounds = range.split("-");
                statement.setString(1, bounds[0]);
                statement.setString(2, bounds[1]);
            }
            return statement.executeQuery();
        } catch (SQLException exc) {
            logger.error(exc.getMessage());
            return null;
        }
    }

    /**
     * Joins the parts of a query.
     * @param parts the parts
     * @return the query
     */
    public static String joinSql(final String... parts) {
        return String.join("", parts);
    }

    /**
     * Closes a statement, a result set or a connection; null is ignored.
     * @param closeable what to close
     */
    public static void close(final AutoCloseable closeable) {
        // Any exception from close is logged and swallowed, so a close in a finally block never
        // replaces an exception already thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception exc) {
                EtlRun.log(1, exc.getMessage());
            }
        }
    }

    /**
     * Closes a connection; null is ignored.
     * @param connection the connection
     */
    public static void closeConnection(final Connection connection) {
        close(connection);
    }

    /**
     * Closes a result set; null is ignored.
     * @param resultSet the result set
     */
    public static void closeResultSet(final ResultSet resultSet) {
        close(resultSet);
    }

    /**
     * Tells whether a name can be a column name.
     * @param name the name
     * @return true when it can
     */
    public static boolean isValidName(final String name) {
        // A name is one letter or underscore, then up to 62 letters, digits or underscores, 63
        // characters at most. "_id2" matches; "2id" and "raw-data" do not.
        return name != null && NAME.matcher(name).matches();
    }

    /**
     * Tells whether a name can be a table name.
     * @param name the name
     * @return true when it can
     */
    public static boolean isValidTableName(final String name) {
        return isValidName(name);
    }

    /**
     * Keeps the parameters of a named EtlTool in its control_file.xml.
     * @param control the EtlTool
     */
    public static void saveControl(final EtlControl control) {
        // An EtlTool without a name is not written.
        if (control.etltoolName != null) {
            control.writeControlFile(control.lastFileRead, 0);
        }
    }
}
