/*
 * Maps each column kind to two MySQL type strings, a full declaration and a short base name. The
 * one-argument constructor uses the same string for both.
 */
package com.syratec.ls_billing.db;

public enum ColType {

    BYTE("tinyint"),

    SHORT("smallint"),

    SHORT_UNSIGNED("smallint unsigned", "smallint unsigned"),

    INT("int"),

    TIMESTAMP("timestamp"),

    LONG("bigint"),

    DOUBLE("double"),

    /**
     * FLOAT maps to double, and BOOLEAN below maps to tinyint like BYTE, so several constants
     * share one MySQL type.
     */
    FLOAT("double"),

    BOOLEAN("tinyint"),

    /**
     * The short form drops the length and the binary attribute, e.g. varchar(64) binary becomes
     * varchar.
     */
    MEDIUMTEXT("mediumtext binary", "mediumtext"),

    CHAR("char(1) binary", "char"),

    STRING_20("varchar(20) binary", "varchar"),

    STRING_64("varchar(64) binary", "varchar"),

    STRING_128("varchar(128) binary", "varchar"),

    STRING_250("varchar(250) binary", "varchar"),

    STRING_255("varchar(255) binary", "varchar"),

    NUMERIC_4_1("numeric(4,1)"),

    BLOB("blob"),

    MEDIUMBLOB("mediumblob"),

    TEXT("text");

    private final String mysqlType;
    private final String shortMySqlType;

    private ColType(String mysqlType) {
        this(mysqlType, mysqlType);
    }

    private ColType(String mysqlType, String shortMySqlType) {
        this.mysqlType = mysqlType;
        this.shortMySqlType = shortMySqlType;
    }

    public String getMysqlType() {
        return mysqlType;
    }

    public String getShortMySqlType() {
        return shortMySqlType;
    }
}
