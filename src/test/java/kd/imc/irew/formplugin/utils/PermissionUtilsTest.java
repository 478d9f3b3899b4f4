/*
 * Checks PermissionUtils against grants made through PermissionServiceHelper: which orgs count as
 * permitted for a form, and whether a missing item makes a check throw, hide a control or return
 * false.
 */
package kd.imc.irew.formplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.irew.HostTestCase;
import kd.imc.irew.formplugin.RimPermItemEnum;
import kd.imc.irew.formplugin.result.AuditListPlugin;

/** Permitted orgs and permission checks. */
public class PermissionUtilsTest extends HostTestCase {

    @Test
    public void permittedOrgsComeFromTheGrantsOfTheListsBillForm() {
        String view = RimPermItemEnum.ITEM_VIEW.getPermId();
        // Only org 2 gets the view grant, so each lookup on this form below expects just that org.
        PermissionServiceHelper.grant(7L, 2L, "irew_audit_result", view);
        FormView list = openList("irew_audit_result");
        assertEquals(Arrays.asList(2L), PermissionUtils.getAllPermOrgs(list).getHasPermOrgs());
        assertEquals(Arrays.asList(2L), PermissionUtils.getAllPermOrgsByUserId("irew", "irew_audit_result", view, 0L).getHasPermOrgs());
        // An app number that does not exist still finds the grant.
        assertEquals(Arrays.asList(2L), PermissionUtils.getAllPermOrgs("no_such_app", "irew_audit_result", view).getHasPermOrgs());
        // The grant covers the audit-result form only, so asking for the scheme form gives no
        // orgs.
        assertTrue(PermissionUtils.getAllPermOrgs(list, "irew_scheme", view).getHasPermOrgs().isEmpty());
    }

    @Test
    public void checkPermissionThrowsOrHidesWithoutTheItem() {
        FormView list = openList("irew_audit_result");
        AuditListPlugin plugin = list.getPlugin(AuditListPlugin.class);
        try {
            // With no edit grant this overload is expected to throw rather than return.
            PermissionUtils.checkPermission(plugin, RimPermItemEnum.ITEM_EDIT, "tbledit");
            fail();
        } catch (KDBizException e) {
            assertEquals("您没有“审核结果”的“编辑”操作的功能权限", e.getMessage());
        }
        // Passing the hide action id turns the same missing permission into hiding the control
        // instead of an exception.
        PermissionUtils.checkPermission("irew", "irew_audit_result", plugin, RimPermItemEnum.ITEM_EDIT,
                RimPermItemEnum.ACTION_HIDE.getPermId(), "tbledit");
        assertFalse(list.isVisible("tbledit"));

        // A delete grant for org 1 lets the check pass without throwing and leaves the control
        // shown.
        PermissionServiceHelper.grant(7L, 1L, "irew_audit_result", RimPermItemEnum.ITEM_DELETE.getPermId());
        PermissionUtils.checkPermission(plugin, RimPermItemEnum.ITEM_DELETE, "tbldel");
        assertTrue(list.isVisible("tbldel"));
        PermissionServiceHelper.grant(7L, 1L, "irew_engine", RimPermItemEnum.ITEM_DELETE.getPermId());
        // Here the grantee is given as the text "7" together with an org: true for org 1, which
        // holds the grant, false for org 2, which does not.
        assertTrue(PermissionUtils.checkPermission("7", 1L, open("irew_engine"), RimPermItemEnum.ITEM_DELETE.getPermId()));
        assertFalse(PermissionUtils.checkPermission("7", 2L, open("irew_engine"), RimPermItemEnum.ITEM_DELETE.getPermId()));
    }
}
