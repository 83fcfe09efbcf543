/*
 * Reads one column's definition from MySQL with a show full columns query and keeps its base type,
 * length, nullability, default and collation as final fields. get runs the query on the given
 * Statement, reads only the first matching row and returns null when no column matches. The
 * private constructor means instances come only from get.
 */
package com.syratec.ls_billing.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColumnProperties {

    // splits a type like "varchar(64)" into its name and its length
    private static Pattern dataTypePattern = Pattern.compile("^(\\w+)\\((.+)\\)");

    public final String columnType;
    public final long maxLen;
    public final boolean isNullable;
    public final Object columnDefault;
    public final String collation;

    private ColumnProperties(String columnType, long maxLen, boolean isNullable, Object columnDefault, String collation) {
        this.columnType = columnType;
        this.maxLen = maxLen;
        this.isNullable = isNullable;
        this.columnDefault = columnDefault;
        this.collation = collation;
    }

    public static ColumnProperties get (Statement stmt, String tableName, String columnName) throws SQLException {

        ColumnProperties p = null;

        // escape the column name so it cannot leave the quoted literal, and so that percent and
        // underscore in it match only themselves
        String escapedColumnName = String.valueOf(columnName).replace("\\", "\\\\").replace("'", "''")
                .replace("_", "\\_").replace("%", "\\%");

        // The table name is inserted without quoting.
        String sql = "show full columns from " + tableName + " like '" + escapedColumnName + "'";

        try (ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                long maxLen = 0;

                String colType = rs.getString("Type");

                // Checked on the whole type before the pattern trims it. For example, int(10)
                // unsigned is reduced to int with length 10, and " unsigned" is then appended back
                // further down.
                boolean isUnsigned = colType.toLowerCase(Locale.US).endsWith(" unsigned");

                Matcher m = dataTypePattern.matcher(colType);

                if (m.find()) {

                    colType = m.group(1);

                    try {
                        // A length that is not a plain integer, such as 10,2, leaves maxLen at 0
                        // while colType still becomes the base name. Types without parentheses
                        // also keep maxLen 0.
                        maxLen = Integer.parseInt(m.group(2));
                    } catch (NumberFormatException ignore) {
                    }

                }

                String sIsNullable = rs.getString("Null");

                // Any value other than YES, ignoring case, counts as not nullable.
                boolean isNullable = sIsNullable.equalsIgnoreCase("YES");

                Object columnDefault = rs.getObject("Default");

                if (isUnsigned) {
                    colType += " unsigned";
                }

                String colCollation = rs.getString("Collation");

                p = new ColumnProperties(colType, maxLen, isNullable, columnDefault, colCollation);

            }
        }
        return p;
    }

}
