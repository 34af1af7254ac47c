/*
 * Runs the reference checks for members, business models, domains and domain dimensions. They work
 * against templates from templates.json and a rule task from ruletask.json. Each check returns
 * what refers to the item, and an empty result means nothing blocks the delete.
 */
package kd.epm.emr.business.template.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.model.bizmodelref.EmrBizDomainDeleteRefHelper;
import kd.epm.emr.business.model.bizmodelref.EmrBizDomainDimDeleteRefHelper;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelDeleteRefHelper;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelRefHelper;
import kd.epm.emr.business.model.memberref.EmrMemberRefHelper;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

import stubhost.Store;

/** The checks the host runs before deleting members, business models, domains and their dimensions. */
public class TemplateRefCheckTest {

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
        Store.load(Paths.get("src/test/resources/template/ruletask.json"));
    }

    @Test
    public void templatesAndTheirQuotesBlockDeletes() {
        // Members 2002 and 2003 of dimension 102 are checked together and the findings are grouped
        // by reference type; both template references come from 2002, since 2003 alone finds none.
        Map<RefBizTypeEnum, List<RefBean>> members = EmrMemberRefHelper.check(1L, 102L, Arrays.asList(2002L, 2003L), false);
        assertEquals(2, members.get(RefBizTypeEnum.TEMPLATE).size());
        assertEquals("T01", members.get(RefBizTypeEnum.TEMPLATE).get(0).getNumber());
        assertTrue(EmrMemberRefHelper.check(1L, 102L, Collections.singletonList(2003L), false).isEmpty());

        // Business model 401 is quoted by two templates, 402 by none.
        assertEquals(2, EmrBizModelDeleteRefHelper.check(401L, 1L).size());
        assertTrue(EmrBizModelDeleteRefHelper.check(402L, 1L).isEmpty());

        // Domain 301 is blocked because a template quotes one of its business models.
        assertEquals("该业务模型已被模板引用。", EmrBizDomainDeleteRefHelper.check(301L, 1L).get(0).getMsg());
        // the Account dimension is quoted by templates of 401; Year only by the rule task of domain 301
        assertEquals("模板/报表", EmrBizDomainDimDeleteRefHelper.check(401L, 102L, 1L).get(0).getMsg());
        assertEquals("规则任务", EmrBizDomainDimDeleteRefHelper.check(301L, 104L, 1L).get(0).getMsg());
        // Dimension 106 is referred to by neither a template nor the rule task.
        assertTrue(EmrBizDomainDimDeleteRefHelper.check(301L, 106L, 1L).isEmpty());

        // For 401 the only blocking type is TEMPLATE; 402 with 502 as third argument yields no
        // TEMPLATE entry.
        assertEquals(Collections.singletonList(RefBizTypeEnum.TEMPLATE), EmrBizModelRefHelper.check(1L, 401L, 0L, false));
        assertFalse(EmrBizModelRefHelper.check(1L, 402L, 502L, false).contains(RefBizTypeEnum.TEMPLATE));
    }
}
