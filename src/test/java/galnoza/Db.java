package galnoza;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the two databases that .ci/run starts, and loads through EtlRun.
 */
enum Db {
    /** PostgreSQL on localhost. */
    POSTGRES("jdbc:postgresql://localhost:5432/etltool"),
    /** MariaDB on localhost. */
    MARIADB("jdbc:mysql://localhost:3306/etltool?permitMysqlScheme");

    /** Url of the database. */
    final String url;

    Db(final String theUrl) {
        url = theUrl;
    }

    /** @return a connection as the EtlTool user */
    Connection connect() throws SQLException {
        // The user and password are fixed and must match the ones written by controlAttributes.
        return DriverManager.getConnection(url, "etltool", "etltool");
    }

    /** @return the database attributes of a control file */
    String controlAttributes() {
        // The leading space lets this be appended straight after the previous attribute of the
        // control element.
        return " database_url=\"" + url + "\" database_user=\"etltool\" database_password=\"etltool\"";
    }

    /** Runs statements, ignoring their errors. */
    void execute(final String... sqls) throws SQLException {
        // One statement serves all SQL. A connection failure is still thrown, but a failing
        // statement does not stop the ones after it.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (final String sql : sqls) {
                try {
                    s.execute(sql);
                } catch (SQLException ignored) {
                    // the table may not be there
                }
            }
        }
    }

    /** @return the rows of a query, columns joined with "|" */
    List<String> rows(final String sql) throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            while (r.next()) {
                final StringBuilder row = new StringBuilder();
                // JDBC columns start at 1, and a SQL NULL is appended as the text "null".
                for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(r.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Drops an EtlTool table and its memberships. */
    void drop(final String table) throws SQLException {
        // This empties every membership, not only those of this table, so the drop is not held
        // back by them. Both errors are ignored when nothing is there.
        execute("DELETE FROM entities_to_groups", "DROP TABLE " + table);
    }

    /**
     * Writes a folder with data.csv and its control file, then loads it through EtlRun.
     * @param folder the folder
     * @param name the EtlTool name
     * @param lines the lines of data.csv, header first
     * @param attributes more attributes of the control
     * @param fields the field elements
     * @return the control file
     */
    File load(final File folder, final String name, final List<String> lines, final String attributes,
            final String fields) throws Exception {
        // Dropping first makes every load start from an empty table.
        drop(name);
        Files.write(new File(folder, "data.csv").toPath(), lines);
        final File control = new File(folder, "control_file.xml");
        // Attributes are appended directly, so callers pass "" or a string that starts with a
        // space. The run rewrites this file, for example last_line_read.
        Files.writeString(control.toPath(), "<control etltool_name=\"" + name + "\" etltool_directory=\""
                + folder.getPath() + "\" etltool_date_format=\"dd/MM/yyyy HH:mm:ss\" first_line_to_read=\"0\""
                + " last_file_read=\"data.csv\" last_line_read=\"0\""
                + controlAttributes() + attributes + ">\n" + fields + "</control>\n");
        run(control);
        return control;
    }

    /** Runs EtlRun on a control file. */
    static void run(final File control) throws Exception {
        // This calls EtlRun.main directly, in the test's own JVM.
        EtlRun.main(new String[] {control.getPath()});
    }

    /** @return the text of a file */
    static String read(final File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** @return a field element */
    static String field(final String name, final String use, final String operator, final String operand,
            final String type) {
        return "<field name=\"" + name + "\" use=\"" + use + "\" operator=\"" + operator + "\" operand=\""
                + operand + "\" type=\"" + type + "\" mode=\"data\"/>\n";
    }
}
