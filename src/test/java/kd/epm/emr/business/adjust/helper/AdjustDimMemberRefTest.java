/*
 * Checks AdjustDimMemberRef.check, which reports members of a dimension still used by adjustment
 * entries. The result fails with one reference per entry found, or succeeds when the members are
 * unused.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.model.memberref.MemberRefResult;
import stubhost.Store;

public class AdjustDimMemberRefTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    @Test
    public void membersUsedByEntryRowsOrHeadsAreReportedWithTheEntryNumber() {
        // account A01 is on rows of both entries, AccountNone on none
        MemberRefResult accounts = new AdjustDimMemberRef().check(1L, 102L, Arrays.asList(2002L, 2004L), false);
        assertFalse(accounts.isSuccess());
        assertEquals(2, accounts.getRefBeans().size());
        assertEquals(Long.valueOf(2002L), accounts.getRefBeans().get(0).getId());
        assertEquals("调整分录 ADJ001", accounts.getRefBeans().get(0).getNumber());
        // the process is checked on the heads only
        assertEquals(2, new AdjustDimMemberRef().check(1L, 107L, Collections.singletonList(7002L), false).getRefBeans().size());
        // Entity member 1007 is used by no entry, so the check succeeds.
        assertTrue(new AdjustDimMemberRef().check(1L, 101L, Collections.singletonList(1007L), false).isSuccess());
    }
}
