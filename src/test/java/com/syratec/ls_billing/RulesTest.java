/*
 * Checks three rules with no database access in the tests themselves: Tenant's expected enabled
 * state and disabled time, TenantManagerDB's id slices for IN filters, and the record-id range
 * clause of an ExportTask.
 */
package com.syratec.ls_billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules that tenant sync and export rest on.
 */
class RulesTest {

    /**
     * Only the enabled state and the partition flags vary between the tenants built here.
     */
    private static Tenant tenant(boolean enabled, long partitionFlags) {
        return new Tenant.TenantBuilder(11).partitionId(101).partitionFlags(partitionFlags).isEnabled(enabled).createTenant();
    }

    @Test
    void tenantEnabledStateFollowsPartitionAndStagingFlags() {
        Tenant staged = tenant(true, 0);
        // With a staging flag set, the tenant is expected disabled, with disabledTs 0, even though
        // it is enabled and its partition flags are 0.
        staged.stagingTenantFlags = 1;
        assertFalse(staged.getExpectedEnabledState());
        assertEquals(0, staged.getExpectedDisabledTs());

        // a re-enabled partition is enabled at once
        Tenant reenabled = tenant(false, 0);
        assertTrue(reenabled.getExpectedEnabledState());
        assertEquals(0, reenabled.getExpectedDisabledTs());

        // a disabled partition is first only marked with the time it was seen
        Tenant disabling = tenant(true, 1);
        long before = System.currentTimeMillis();
        // The time is taken on each call, so it must fall between the readings of the clock before
        // and after.
        long disabledTs = disabling.getExpectedDisabledTs();
        assertTrue(disabledTs >= before && disabledTs <= System.currentTimeMillis());
        assertTrue(disabling.getExpectedEnabledState());

        // and disabled once its imports have moved more than DISABLE_INTERVAL past that time
        disabling.disabledTs = 1_000_000;
        // Worked numbers: disabledTs 1,000,000 and lastImportedTs 1,000,000 + DISABLE_INTERVAL
        // keep the tenant enabled. One more ms disables it, so the rule is strictly greater than.
        disabling.lastImportedTs = disabling.disabledTs + Tenant.DISABLE_INTERVAL;
        assertTrue(disabling.getExpectedEnabledState());
        assertEquals(1_000_000, disabling.getExpectedDisabledTs());
        disabling.lastImportedTs++;
        assertFalse(disabling.getExpectedEnabledState());
    }

    @Test
    void billingTenantsAreReadInSlicesOfIds() {
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 250; id++) {
            ids.add(id);
        }
        TenantManagerDB tmdb = new TenantManagerDB();
        // The list holds ids 1 to 250, so index 200 holds id 201. Slice 200 to 300 stops at the
        // list's end, id 250.
        String last = tmdb.getFilterSlice(ids, "p.id", 200, 300);
        assertTrue(last.startsWith("p.id in (201,202,") && last.endsWith(",249,250)"), last);
        // A slice starting past the list's end, or an empty list, gives SQL_NEVER instead of an
        // empty IN ().
        assertEquals(TenantManagerDB.SQL_NEVER, tmdb.getFilterSlice(ids, "p.id", 300, 400));
        assertEquals(TenantManagerDB.SQL_NEVER, tmdb.getFilterSlice(List.of(), "p.id", 0, 100));
    }

    @Test
    void exportReadsTheRecordIdsOfItsDataCenterLocation() {
        Task task = ExportTask.createTask(tenant(true, 0), 0, 0);
        // Data center 0 and data center 2 give different pairs of participant ranges joined by or.
        assertEquals("( p.id >= 0 AND p.id < 100000000000000 or p.id >= 0 and p.id < 100000000000000)",
                task.getRangeClause("p.id", 0));
        assertEquals("( participant_fk >= 200000000000000 AND participant_fk < 300000000000000 "
                + "or participant_fk >= 2000000000000000000 and participant_fk < 2000100000000000000)",
                task.getRangeClause("participant_fk", 2));
    }
}
