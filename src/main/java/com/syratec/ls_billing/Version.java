/*
 * Supplies fixed version and build strings to management clients through the VersionMBean getters.
 * The same strings reach logs through the static toStr, whose text the info, debug and trace
 * helpers write at their own level.
 */
package com.syratec.ls_billing;

import org.apache.logging.log4j.Logger;

public class Version
        implements VersionMBean
{

    public static final String VERSION_ID =  getVersion("1.0.252");
    public static final String BUILD_ID =  "LS_Billing";
    public static final String BUILD_EDITION =  "Service Edition";
    public static final String BUILD_VENDOR =  "Acme";
    public static final String BUILD_COPYRIGHT =  "Copyright (c) 2013 Acme, Inc.";
    public static final String BUILD_DSTAMP =  "20230605";
    public static final String BUILD_TSTAMP =  "0953";
    public static final String BUILD_TODAY =  "2023-06-05 09:53:24";

    /**
     * Returns its argument unchanged, so VERSION_ID equals the literal passed in.
     */
    private static String getVersion(String versionid )
    {
        return versionid ;
    }

    public String getVersionId() {
        return VERSION_ID;
    }

    public String getBuildId() {
        return BUILD_ID;
    }

    /**
     * Returns BUILD_EDITION under a name fixed by VersionMBean; renaming it changes the attribute
     * name the bean exposes.
     */
    public String getBuildEditor() {
        return BUILD_EDITION;
    }

    public String getBuildVendor() {
        return BUILD_VENDOR;
    }

    public String getBuildCopyright() {
        return BUILD_COPYRIGHT;
    }

    public String getBuildDstamp() {
        return BUILD_DSTAMP;
    }

    public String getBuildTstamp() {
        return BUILD_TSTAMP;
    }

    public String getBuildToday() {
        return BUILD_TODAY;
    }

    public static String toStr() {
        return "Version info: "+ VERSION_ID + " (" + BUILD_ID + "," + BUILD_COPYRIGHT + "," + BUILD_TODAY + " )";
    }

    public static void info(Logger log) {
        log.info(toStr());
    }

    public static void debug(Logger log) {
        log.debug(toStr());
    }

    public static void trace(Logger log) {
        log.trace(toStr());
    }
}
