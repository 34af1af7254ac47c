/*
 * Extends the inherited static `memberRefList` of `MemberRefHelper` with the EMR-specific member
 * reference checkers. These cover templates, case and smart adjustments, fetch rules, share
 * factors, exchange rates, articulation checks, adjustment data and schemes, rule tasks, mapping
 * relations and report export settings. Registration happens once, in a static block, so every
 * later use of the shared list sees these entries.
 */
package kd.epm.emr.business.model.memberref;

import kd.epm.emr.business.adjust.helper.AdjustDimMemberRef;
import kd.epm.emr.business.report.ReportExportDimMemberRef;
import kd.epm.emr.business.report.ReportRecordDimMemberRef;
import kd.epm.emr.business.rules.importexport.AdjustDataMemberRef;
import kd.epm.emr.business.rules.importexport.AdjustSchemeMemberRef;
import kd.epm.emr.business.rules.importexport.ArticulationCheckMemberRef;
import kd.epm.emr.business.rules.importexport.ConfigRuleMemberRef;
import kd.epm.emr.business.rules.importexport.ExchangeRateMemberRef;
import kd.epm.emr.business.rules.importexport.MappingRelationMemberRef;
import kd.epm.emr.business.rules.importexport.RuleTaskMemberRef;
import kd.epm.emr.business.rules.importexport.ShareFactorMemberRef;
import kd.epm.emr.business.template.service.EmrTemplateMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;

public class EmrMemberRefHelper extends MemberRefHelper {

    static {
        // By Java class-initialisation rules, this block runs only when `EmrMemberRefHelper`
        // itself is initialised. Code that touches only `MemberRefHelper` leaves these checkers
        // out of the list.
        memberRefList.add(new EmrTemplateMemberRef());

        // 个案调整-维度
        memberRefList.add(new ReportRecordDimMemberRef());

        // 智能调整-维度
        memberRefList.add(new AdjustDimMemberRef());

        // 取数规则之: 报表、基础
        memberRefList.add(new ConfigRuleMemberRef());

        // 取数规则之:公摊因子
        memberRefList.add(new ShareFactorMemberRef());

        // 汇率表
        memberRefList.add(new ExchangeRateMemberRef());

        // 控制校验
        memberRefList.add(new ArticulationCheckMemberRef());

        // 调整态数据
        memberRefList.add(new AdjustDataMemberRef());

        // 调整方案
        memberRefList.add(new AdjustSchemeMemberRef());
        // 任务分配

        memberRefList.add(new RuleTaskMemberRef());
        // 映射关系
        memberRefList.add(new MappingRelationMemberRef());
        // 数据提报设置
        memberRefList.add(new ReportExportDimMemberRef());
    }

}
