/*
 * Checks the SDK service that adds or updates account members from a MemberAddNewParameter parsed
 * from JSON. The parameter's member list has at least three entries, and the third, A04, fails.
 * The result code gives the outcome: 200 when every member is saved, and 201 when a row fails. On
 * 201 only the failing rows come back and nothing is saved. An empty required field makes execute
 * throw instead of returning a result.
 */
package kd.epm.emr.business.model.member.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.sdk.epm.emr.service.member.bean.MemberAddNewParameter;
import kd.sdk.epm.emr.service.member.bean.MemberResult;
import kd.sdk.epm.service.EpmResult;
import stubhost.Store;

public class MemberAddNewServiceTest {
    private MemberAddNewParameter param;

    @Before
    public void load() throws Exception {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/model/sdkmembers.json")), StandardCharsets.UTF_8);
        // Only the first parameter of the JSON array is used.
        param = JSON.parseArray(json, MemberAddNewParameter.class).get(0);
    }

    private static Map<String, Object> account(String number) {
        return Store.rows("emr_memberofaccount").stream().filter(r -> number.equals(r.get("number"))).findFirst().orElse(null);
    }

    @Test
    public void membersAreAddedAndUpdated() {
        // Removing the third entry, A04, leaves only rows that succeed.
        param.getMemberList().remove(2);
        EpmResult<List<MemberResult>> result = new MemberAddNewService().execute(param);
        assertEquals(200, result.getCode());
        // A03 is added under parent 2001, and A01, which already exists, is renamed.
        assertEquals(2001L, account("A03").get("parent"));
        assertEquals("Revenue (renamed)", account("A01").get("name"));
    }

    @Test
    public void aFailingRowComesBackWithItsMemberAndNothingIsSaved() {
        EpmResult<List<MemberResult>> result = new MemberAddNewService().execute(param);
        assertEquals(201, result.getCode());
        // Only the failing row is returned, carrying its own member and a message naming the
        // unknown value.
        assertEquals(1, result.getData().size());
        assertEquals("A04", result.getData().get(0).getMember().getNumber());
        assertTrue(result.getData().get(0).getMessage().contains("NOPE"));
        // A03 would succeed on its own, yet it is absent: one failing row keeps the whole batch
        // from being saved.
        assertEquals(null, account("A03"));
    }

    @Test
    public void emptyParameterFieldsAreRefused() {
        param.setViewNumber("");
        // The refusal comes as an exception; if execute returns normally, control falls through to
        // the AssertionError below.
        try {
            new MemberAddNewService().execute(param);
        } catch (KDBizException e) {
            assertEquals("viewNumber is empty.", e.getMessage());
            return;
        }
        throw new AssertionError("no refusal");
    }
}
