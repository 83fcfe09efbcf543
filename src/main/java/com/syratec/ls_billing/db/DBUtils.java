/*
 * Static helpers that bring a MySQL schema into a desired shape without repeating work. Each
 * routine first inspects the current state (SHOW INDEX, SHOW COLUMNS, SHOW FULL TABLES, or the
 * ColumnProperties and FKProperties lookups) and issues an ALTER only when that state differs.
 * Every call runs on the caller's single Statement, so each inspection ResultSet is closed before
 * the next statement executes on it. Column names used in LIKE patterns pass through addMaskChar
 * first, so quotes, underscores and percent signs match literally. Several mutating routines log
 * and rethrow SQLException, while tableExists and columnExists log it and report false.
 */
package com.syratec.ls_billing.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBUtils {
	
	/**
	 * Checked by reference in buildColumnDefinition, so only this exact instance yields the "
	 * Default NULL" clause.
	 */
	public final static Object NULL=new Object(); // marker for an explicit "Default NULL" column default

	private final static Logger log = LogManager.getLogger(DBUtils.class);

	public static ColumnProperties getColumnProperties(Statement stmt, String tableName, String columnName) throws SQLException {
		return ColumnProperties.get(stmt, tableName, columnName);
	}

	
	/**
	 * Compares the live column against the wanted type, nullability, varchar length, default and
	 * collation, stopping at the first mismatch; any mismatch issues MODIFY, and a missing column
	 * issues ADD, both with the full columnDefinition. A null allowNull skips the nullability
	 * check, and noDefValueCheck skips the default check.
	 */
	public static void enforceColumnCorrectness(
			Statement stmt,
			String tableName,
			String columnName,
			String columnType, 
			AllowNull allowNull, 
			Object defaultValue, 
			boolean noDefValueCheck,
			String columnDefinition,
			String columnCollation
	) throws SQLException {
		try {
			ColumnProperties p = ColumnProperties.get(stmt, tableName, columnName);
			if (p!=null) {
				boolean isColumnOK=p.columnType.equalsIgnoreCase(columnType);
				if (isColumnOK && allowNull!=null) isColumnOK=p.isNullable==(allowNull==AllowNull.YES);
				if (isColumnOK && "varchar".equalsIgnoreCase(columnType)) {
				    // The length is read between the first '(' and the first ')' of
				    // columnDefinition; for "`code` varchar(32) Not Null" the text "32" is
				    // compared with the stored maxLen.
				    int openParen = columnDefinition.indexOf('(');
				    int closeParen = columnDefinition.indexOf(')');
				    // Requires at least one character between the parentheses; otherwise no length
				    // check is made.
				    if (openParen > 0 && closeParen > 0 && closeParen > openParen + 1) {
				        String len = columnDefinition.substring(openParen + 1, closeParen);
				        try {
				            long colDefLength = Long.parseLong(len);
				            isColumnOK = p.maxLen == colDefLength;
				        } catch (NumberFormatException e) {
				            log.error("Cannot parse column length "+ len +" from " + columnDefinition); 
				        }
				    }
				}
				if (isColumnOK && !noDefValueCheck) {
				    // When both defaults are present they are compared as strings, so an Integer 0
				    // matches a stored "0".
				    if (defaultValue!=null && p.columnDefault != null) {
				        isColumnOK = defaultValue.toString().equals(p.columnDefault.toString());
				    } else {
                        // With either side null this is a reference check, true only when both are
                        // null; a wanted default against no stored default counts as a mismatch.
                        isColumnOK = defaultValue==p.columnDefault;
				    }
				}
				// Collation is compared only for varchar columns and only when the caller supplies
				// one.
				if (isColumnOK && "varchar".equalsIgnoreCase(columnType) && columnCollation!=null) isColumnOK=columnCollation.equals(p.collation);
				if (!isColumnOK) {
					log.info("enforceColumnCorrectness({}.{}) - modify existing column", tableName, columnName);
					// MODIFY takes the whole definition, so columnDefinition must begin with the
					// column name.
					String sql="Alter Table `" + tableName + "` Modify Column "+ columnDefinition;
					executeUpdate(stmt, sql);
				} else {
					log.debug("enforceColumnCorrectness({}.{}) - column is already of proper type", tableName, columnName);
				}
			} else {
				log.info("enforceColumnCorrectness(({}.{}) - adding new column", tableName, columnName);
				String sql="Alter Table `" + tableName + "` Add Column "+ columnDefinition;
				executeUpdate(stmt, sql);
			}
		} catch (SQLException e) {
			log.error ("Error while enforcing the correctness of " + tableName + "."+ columnName+" column", e);
			throw e;
		}
	}

	// indexOption: null for a normal index, or e.g. "unique"
	public static void createIndex(Statement stmt, String tableName, String indexName, String indexOption, String columnsDefinition) throws SQLException { 
		// The builder already holds the table prefix, so an optional drop clause and the add
		// clause end up in one ALTER statement.
		StringBuilder sql=new StringBuilder("alter table ").append(tableName).append(" ");
		log.trace("Attempting to create {} index on {} table",indexName,tableName);
		try {
			boolean indexExists=false;
			boolean indexIsUnique = false;
			String sqlShowIx="Show Index From `"+tableName+"`";
			try (ResultSet rs=stmt.executeQuery(sqlShowIx)) {
				while(rs.next()){
					// A multi-column index yields one row per column; the first matching row is
					// enough to read its uniqueness.
					if(rs.getString("key_name").equalsIgnoreCase(indexName)) {
						indexExists=true;
						// non_unique is 0 for a unique index.
						indexIsUnique = 0 == rs.getInt("non_unique");
						break;
					}			
				}
			}

			if (indexExists) {
				// Only the name and uniqueness are checked; an index with the right name and
				// uniqueness is kept even if its columns differ.
				boolean shouldBeUnique = indexOption!=null && indexOption.equalsIgnoreCase("unique");
				if (shouldBeUnique != indexIsUnique) {
					log.debug("Existing index is {} unique: will be dropped and recreated", indexIsUnique?"":"not ");
					// For example, an existing non-unique ix_a with indexOption "unique" becomes
					// "alter table t drop index `ix_a`, add unique index `ix_a`(cols)".
					sql.append("drop index `").append(indexName).append("`, ");
					indexExists=false;
				}
			}
			if (!indexExists) {
				String sqlString=sql.append("add ").append(indexOption==null?"":indexOption).append(" index `")
											.append(indexName).append("`")
											.append("(").append(columnsDefinition).append(")").toString();
				executeUpdate(stmt, sqlString);
			}
			// indexExists is false after a drop-and-recreate, so that case logs as created.
			if (indexExists) log.trace("{} index already exists on {} table",indexName,tableName);
			else log.debug("{} index is created on {} table",indexName,tableName);
		} catch (SQLException e) {
			log.error ("Error while creating " + indexName + " index on " + tableName + " table", e);
			throw e;
		}
	}


	/**
	 * Unlike the other mutators, no SQLException is caught here; errors propagate without a log
	 * entry.
	 */
	public static void removeIndex(Statement stmt, String tableName, String indexName) throws SQLException {
		log.trace("Attempting to remove {} index on {} table",indexName,tableName);

		boolean indexExists=false;
		String sql="Show Index From `"+tableName+"`";
		try (ResultSet rs=stmt.executeQuery(sql)) {
			while(rs.next()){
				if(rs.getString("key_name").equalsIgnoreCase(indexName)) {
					indexExists=true;
					break;
				}			
			}
		}

		if (indexExists) {
			sql="alter table `"+tableName+"` drop index `"+indexName+"`";
			executeUpdate(stmt, sql);
		}
		if (indexExists) log.info("{} index on table {} has been removed",indexName,tableName);
		else log.info("{} index not found on table {}",indexName,tableName);
	}

	/**
	 * defaultValue is concatenated raw, so string defaults must carry their own quotes; with
	 * ColType giving "int", AllowNull.NO and 0 the result is "`qty` int Not Null Default 0".
	 */
	protected static String buildColumnDefinition(String columnName, ColType columnType, AllowNull allowNull, Object defaultValue) {
		String defSpec=defaultValue==NULL? " Default NULL" : " Default "+defaultValue;
		return "`"+columnName+
				"` "+columnType.getMysqlType()+
				(allowNull==AllowNull.YES? " Null" : " Not Null")+
				defSpec;
	}
	
	/**
	 * Appends extra clause text after a comma, for example a key definition, to the single-column
	 * definition.
	 */
	protected String buildColumnDefinition(String columnName, ColType columnType, AllowNull allowNull, Object defaultValue, String additional) {
		return buildColumnDefinition(columnName, columnType, allowNull, defaultValue)+", "+additional;
	}

	public static void removeColumn(Statement stmt, String tableName, String columnName) throws SQLException{
		log.trace("Attempting to remove column from table: {}.{}", tableName, columnName);
		// Escapes quote, underscore and percent so the LIKE pattern matches the name literally;
		// "my_col" becomes "my\_col".
		String columnMask=addMaskChar(addMaskChar(addMaskChar(columnName,'\''),'_'),'%');
		String sqlColExists="Show Columns From `"+tableName+"` Like '"+columnMask+"'";
		try {
			boolean columnExists;
			try (ResultSet rs = stmt.executeQuery(sqlColExists)) {
				columnExists= rs.next();
			}
			if (columnExists) {
				// delete Foreign key
				removeForeignKey(stmt, tableName, columnName);
				String sqlDropCol="alter table "+tableName+" drop column "+ columnName;
				executeUpdate(stmt, sqlDropCol);
				log.info("Removed column {}.{}", tableName, columnName);
			}
		}catch (SQLException e){
			log.error("Error while removing column "+tableName+"."+ columnName+":", e);
			throw e;
		}
	}
	
	public static void updateColumnDefaultValue(Statement stmt,String tableName,String columnName,String columnDefaultValue) throws SQLException {
		log.debug("Attempting to set default value for {}.{} column",tableName,columnName);
		try {
			// Quotes in the value are escaped because it is placed inside a single-quoted literal.
			String quotedDefaultValue=addMaskChar(columnDefaultValue,'\'');
			String sql=null;

			String sqlShow="show columns from "+tableName+" like '"+ addMaskChar(addMaskChar(addMaskChar(columnName,'\''),'_'),'%') +"'";
			String fieldDefault = null;
			try (ResultSet rs=stmt.executeQuery(sqlShow)) {
				// If no row matches, fieldDefault stays null and is treated like a column with no
				// default.
				if (rs.next()) fieldDefault = rs.getString("Default");
			}
			// A null target with an existing default drops the default. A null target with no
			// default changes nothing.
			if(columnDefaultValue==null && fieldDefault!=null){
				sql="Alter Table `" + tableName + "` Alter Column `" + columnName + "` DROP DEFAULT";
				executeUpdate(stmt, sql);
			} else if(columnDefaultValue!=null && (fieldDefault==null || !fieldDefault.equals(columnDefaultValue))) {
				sql="Alter Table `" + tableName + "` Alter Column `" + columnName + "` SET DEFAULT '" + quotedDefaultValue + "'";
				executeUpdate(stmt, sql);
			}
			// Logged whether or not an ALTER was actually issued.
			log.info("Default value for {}.{} column is set",tableName,columnName);
		} catch (SQLException e) {
			log.error ("Error while setting default value for " + tableName + "."+ columnName+" column", e);
			throw e;
		}
	}

	// alterCode="drop column c1, add column c2 int not null, modify column c3 int null"
	protected static void alterTable(Statement stmt,
	        String tableName, String alterCode) throws SQLException {
		try {
			// Splits on the commas outside parentheses, so a definition such as decimal(10,2)
			// stays whole.
			String[] instructions=alterCode.split(",\\s*(?![^(]*\\))");
			Map<String, String> columnOperation=new HashMap<>();
			Map<String, String> columnInstruction=new HashMap<>();
			for (String instruction : instructions) {
				// Splitting on single spaces makes lex[2] the column name exactly as written in
				// the instruction.
				String[] lex=instruction.split(" ");
				if (lex.length<3) {
					log.error("Error, incorrect alter instruction, ignoring: '{}'",instruction);
					continue;
				}
				if (!("drop".equalsIgnoreCase(lex[0])||"add".equalsIgnoreCase(lex[0])||"modify".equalsIgnoreCase(lex[0]))||!"COLUMN".equalsIgnoreCase(lex[1])){
					log.error("Unsupported alter instruction, ignoring: {}, {}", lex[0], instruction);
					continue;
				}
				// Keyed by column name, so a later instruction for the same column replaces an
				// earlier one. Clauses are emitted in HashMap iteration order, not input order.
				columnOperation.put(lex[2], lex[0]);
				columnInstruction.put(lex[2],instruction);
			}
			StringBuilder alterCodeCompiled=new StringBuilder();
			String separator="";
			for (Map.Entry<String, String> entry : columnOperation.entrySet()) {
				String columnName=entry.getKey();
				boolean columnExists=false;
				String sql="Show Columns From `" + tableName + "` Like '"+
								addMaskChar(addMaskChar(addMaskChar(columnName,'\''),'_'),'%') +"'";
				log.debug("enforceColumnCorrectness: going to execute {}", sql);
				try (ResultSet rs = stmt.executeQuery(sql)) {
					columnExists=rs.next();
				}
				if (columnExists) {
					// An existing column keeps its modify or drop, and an absent one keeps only
					// add; with c1 absent and c2 absent, "drop column c1, add column c2 int"
					// becomes "Alter Table `t` add column c2 int".
					if ("modify".equalsIgnoreCase(columnOperation.get(columnName))||"drop".equalsIgnoreCase(columnOperation.get(columnName))){
						alterCodeCompiled.append(separator).append(columnInstruction.get(columnName));
					} else {
						log.debug("Column '"+columnName+"' already exist, operation '"+columnOperation.get(columnName) +"' is ignored");
					}
				} else {
					if ("add".equalsIgnoreCase(columnOperation.get(columnName))) { 
						alterCodeCompiled.append(separator).append(columnInstruction.get(columnName));
					} else {
						log.debug("Column '"+columnName+"' doesn't exist, operation '"+columnOperation.get(columnName)+"' is ignored");
					}
				}
				// The separator is set once a clause has been kept, so skipped entries before it
				// add no leading ", ".
				if (alterCodeCompiled.length()>0) separator=", ";
			}
			// All kept clauses run as one ALTER, and nothing runs when every instruction was
			// skipped.
			if(alterCodeCompiled.length()>0){
				String sql="Alter Table `" + tableName + "` "+alterCodeCompiled.toString();
				executeUpdate(stmt, sql);
			} else {
				log.debug("table is up-to-date ");
			}
		} catch (SQLException e) {
			log.error ("Error while altering table " + tableName, e);
			throw  e;
		}
	}
	

	public static boolean tableExists(Statement stmt, String tblName) {
	    boolean tblExists = false;
	    // Only the first row of the result is checked; its second column is the table type, so
	    // views report false.
	    String sql = "show full tables like '"+tblName+"'";
	    try {
	        try (ResultSet rs = stmt.executeQuery(sql)) {
	            tblExists = rs.next() && "BASE TABLE".equals(rs.getString(2));
	        }
	    } catch (SQLException e) {
	        log.error("Exception while checking existence of table "+tblName, e);
	    }
	    return tblExists;
	}

	
	/**
	 * Returns false for a missing table, a missing column, or a failed query alike.
	 */
	public static boolean columnExists(Statement stmt, String tblName, String colName) {
        boolean colExists = false;
        if (tableExists(stmt, tblName)) {
            String sql = "show columns from "+tblName+" like '"+ addMaskChar(addMaskChar(addMaskChar(colName,'\''),'_'),'%') +"'";
            try {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    colExists = rs.next();
                }
            } catch (SQLException e) {
                log.error("Exception while checking existence of "+tblName+"."+colName, e);
            }
        } else {
            log.info("Table {} not found!", tblName);
        }
        return colExists;
	}

    /**
     * Only when FKProperties finds no matching constraint are both endpoint columns checked and
     * the constraint text from ForeignKeyConstraint appended to the ALTER.
     */
    public static void createForeignKey(Statement stmt, String constraintName, String tableName, String columnName, String referencedTableName, String referencedColumnName) throws SQLException {
        log.debug("Trying to create foreign key for "+tableName+"("+columnName+") -> "+referencedTableName+"("+referencedColumnName+")");
        FKProperties p = FKProperties.get(stmt, tableName, columnName, referencedTableName, referencedColumnName);
        if (p==null) {
            if (!columnExists(stmt, tableName, columnName)) throw new SQLException("Table "+tableName+" either does not exist or does not have column "+columnName);
            if (!columnExists(stmt, referencedTableName, referencedColumnName)) throw new SQLException("Table "+referencedTableName+" either does not exist or does not have column "+referencedColumnName);
            String sql = "alter table "+tableName+" "+
                     new ForeignKeyConstraint(constraintName, columnName, referencedTableName, referencedColumnName);
            executeUpdate(stmt, sql);
        } else {
            log.debug("Constraint already exists: nothing to do");
        }
    }

    public static void createForeignKey(Statement stmt, String tableName, String columnName, String referencedTableName, String referencedColumnName) throws SQLException{
        // The name is derived from the two tables, so "invoice" and "customer" give
        // "fk_invoice_customer"; two keys between the same pair of tables would get the same name.
        createForeignKey(stmt, "fk_" + tableName + "_" + referencedTableName, tableName, columnName, referencedTableName, referencedColumnName);
    }

	/**
	 * Takes its parameters in a different order from the other overload; after dropping the
	 * constraint, removeIndex drops a same-named index if one exists.
	 */
	public static void removeForeignKey(String tableName, String fkName, Statement stmt) throws SQLException {
		// drop the foreign key itself, then the index of the same name
		String sql= "alter table `"+tableName+"` drop foreign key `"+fkName+"`";
		executeUpdate(stmt, sql);
		removeIndex(stmt, tableName, fkName); 
	}

	public static void removeForeignKey(Statement stmt, String tableName, String columnName) throws SQLException {
		log.info("Trying to drop foreign key on "+tableName+"."+columnName);
		// Nothing is dropped unless a constraint is found; its fkName is then passed to the
		// overload above.
		FKProperties p = FKProperties.get(stmt, tableName, columnName, null, null);
		if (p==null) {
			log.debug("No foreign key found, nothing to do.");
			return;
		}
		removeForeignKey(tableName, p.fkName, stmt);
	}
	

	// prefixes every occurrence of ch with a backslash
	protected static String addMaskChar(String str, char ch){
		// Null passes through unchanged, so callers may chain calls on a null name.
		if(str==null) return null;
		StringBuilder sb=new StringBuilder();
		int start=0;
		int from=0;
		// Trace for "a_b_c" with '_': from=1 appends "a\_", start=2; from=3 appends "b\_",
		// start=4; no more matches, so the tail "c" gives "a\_b\_c".
		while((from=str.indexOf(ch, start))>=0){
			sb.append(str.substring(start,from)).append('\\').append(ch);
			start=from+1;
		}
		sb.append(str.substring(start));
		return sb.toString();
	}
	/**
	 * executes query provided in sql.
     * Log statement before executing.
	 */
	protected static void executeUpdate(Statement stmt, String sql) throws SQLException{
		log.debug("Going to execute: "+sql);
		// The update count returned by the driver is discarded.
		stmt.executeUpdate(sql);
	}

}
