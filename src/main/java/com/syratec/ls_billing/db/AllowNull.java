/*
 * Two-valued flag for whether a column may hold null.
 */
package com.syratec.ls_billing.db;

public enum AllowNull {

    YES,

    NO
}
