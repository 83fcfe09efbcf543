/*
 * Declares the read-only build attributes that Version exposes to management clients, one getter
 * each.
 */
package com.syratec.ls_billing;

public interface VersionMBean
{
    public String getVersionId();

    public String getBuildId();

    public String getBuildEditor();

    public String getBuildVendor();

    public String getBuildCopyright();

    public String getBuildDstamp();

    public String getBuildTstamp();

    public String getBuildToday();

}
