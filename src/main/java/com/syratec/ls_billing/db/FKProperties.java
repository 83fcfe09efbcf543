/*
 * Finds one foreign key of a MySQL table by running SHOW CREATE TABLE and matching each line of
 * the returned DDL against a CONSTRAINT pattern. A null filter matches anything, so passing only a
 * column name returns the first foreign key on that column. The result is immutable, and null when
 * the query returns no row or no constraint passes the filters.
 */
package com.syratec.ls_billing.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FKProperties {
    
    /**
     * Captures the constraint name, local column, referenced table and referenced column; a key
     * over more than one column, or with names outside word characters, does not match.
     */
    private static Pattern constraintPattern = Pattern.compile("^\\s*CONSTRAINT `(\\w+)` FOREIGN KEY \\(`(\\w+)`\\) REFERENCES `(\\w+)` \\(`(\\w+)`\\)");
    
    public final String fkName;
    public final String columnName;
    public final String referencedTableName;
    public final String referencedColumnName;

    private FKProperties(String fkName, String columnName, String referencedTableName, String referencedColumnName) {
        this.fkName = fkName;
        this.columnName = columnName;
        this.referencedTableName = referencedTableName;
        this.referencedColumnName = referencedColumnName;
    }

    /**
     * Column 2 of the result holds the CREATE TABLE text, which is split into lines so the
     * anchored pattern tests each constraint line on its own.
     */
    public static FKProperties get(Statement stmt, String tableName, String columnName, String referencedTableName, String referencedColumnName) throws SQLException {
        FKProperties p = null;
        String sql = "show create table " + tableName;
        try (ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                String[] lines = rs.getString(2).split("\n");
                for (String s : lines) {
                    Matcher m = constraintPattern.matcher(s);
                    if (m.find()) {
                        //CONSTRAINT `PK_5B995687A9BA2E02FE898A2` FOREIGN KEY (`sitg_setup_id`) REFERENCES `setup` (`id`)
                        // The filters are only compared, so a line that fails one leaves them as
                        // they are for the lines after it.
                        if (columnName != null && !columnName.equals(m.group(2))) {
                            continue;
                        }
                        if (referencedTableName != null && !referencedTableName.equals(m.group(3))) {
                            continue;
                        }
                        if (referencedColumnName != null && !referencedColumnName.equals(m.group(4))) {
                            continue;
                        }
                        // The first line that passes every filter wins; later matching lines are
                        // not read.
                        p = new FKProperties(m.group(1), m.group(2), m.group(3), m.group(4));
                        break;
                    }
                }
            }
        }
        return p;
    }
}
