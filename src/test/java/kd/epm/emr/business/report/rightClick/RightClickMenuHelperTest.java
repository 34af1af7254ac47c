/*
 * Checks the report's configured right-click menus: which of them show, and how a click is
 * dispatched. A click goes to a configured action class, or, when none is found, to a method of
 * the same name on the plug-in. The menu info cache is reset before each test so the menu
 * configuration is read again.
 */
package kd.epm.emr.business.report.rightClick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import stubhost.Host;
import stubhost.Store;
import stubhost.report.ReportProcessForm;

public class RightClickMenuHelperTest {

    @Before
    public void load() {
        Store.clear();
        Host.clearRecords();
        RightClickMenuHelper.resetMenuInfoCache();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/sheet.json"));
        ReportProcessForm.open(701L);
    }

    @Test
    public void configuredMenusShowWithTheirSubMenusAndRunTheirAction() throws ReflectiveOperationException {
        ReportProcessForm.contextMenus();
        String menus = Host.records().toString();
        // ext_hidden is configured in the menu settings but must not be shown.
        assertTrue(menus, menus.contains("ext_tools") && menus.contains("ext_showcell") && menus.contains("ext_mail"));
        assertTrue(menus, !menus.contains("ext_hidden"));

        Host.clearRecords();
        // Clicking B2 passes that cell's members to ShowCellAction, which shows the Account
        // member.
        ReportProcessForm.rightClick("ext_showcell", "B2");
        assertEquals("[{kind=showTipNotification, what=emr_reportprocess/report701: account 2002}]", Host.records().toString());
        // a menu whose class is missing has no action: the plug-in's own method of that name is called
        assertNull(RightClickMenuHelper.getActionClass("mail"));
        try {
            // The plug-in has no mail method, so the call fails with a NoSuchMethodException
            // naming it.
            ReportProcessForm.rightClick("ext_mail", "B2");
            fail();
        } catch (NoSuchMethodException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("mail"));
        }
    }
}
