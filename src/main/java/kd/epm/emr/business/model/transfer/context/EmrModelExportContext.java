/*
 * Describes what a model export contains and in what order, by building a list of export actions
 * that each bind this context to one entity. The export also filters templates, template member
 * quotes and report schemes by the model's business domains and business models. Records that
 * other records refer to come first: model, enums, dimensions, views, properties, then members of
 * each dimension type belonging to the model's source app. Fields, domains, business models,
 * parameters and schemes follow, and the template and rule sections are added only when report
 * export is on. Each filter method returns null rather than a model-only filter when it finds no
 * domain or business-model ids.
 */
package kd.epm.emr.business.model.transfer.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.transfer.export.action.EmrBaseMemberExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrBizModelDimExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrBizModelExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrDimensionExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrDoMainExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrEnumItemExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrEnumValueExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrInvChangeTypeExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrMemberExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrMemberPropExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrModelExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrPropertyExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrPropertyValueExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrRelationFieldExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrReportDataCusSettingExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrRptSchemeCatalogExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrRptSchemeExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrTemplateCatalogExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrTemplateExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrTemplateMemberQuoteExportAction;
import kd.epm.emr.business.model.transfer.export.action.EmrViewExportAction;
import kd.epm.emr.business.rules.importexport.ArticulationCheckExportAction;
import kd.epm.emr.business.rules.importexport.DataAdjSchemeExportAction;
import kd.epm.emr.business.rules.importexport.DataSchemeControlExportAction;
import kd.epm.emr.business.rules.importexport.ExchangeRateExportAction;
import kd.epm.emr.business.rules.importexport.ExchangeRateSchemeExportAction;
import kd.epm.emr.business.rules.importexport.MappingRelationExportAction;
import kd.epm.emr.business.rules.importexport.RuleAssignTemplateExportAction;
import kd.epm.emr.business.rules.importexport.RuleCategoryExportAction;
import kd.epm.emr.business.rules.importexport.RuleExportAction;
import kd.epm.emr.business.rules.importexport.RuleTaskExportAction;
import kd.epm.emr.business.rules.importexport.ShareRuleFactorExportAction;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.export.action.FieldManageExportAction;
import kd.epm.epbs.business.model.transfer.export.action.ParamSetExportAction;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class EmrModelExportContext extends ModelExportContext {

    public EmrModelExportContext(long modelId) {
        super(modelId);
    }

    @Override
    public List<BaseExportAction> getExportActionList() {
        // The model cache supplies the source app number that decides which dimension types
        // contribute member actions.
        EpbsModelCache modelCache = this.getModelCache();

        // The capacity of 30 is only a starting size; the list grows past it when many dimension
        // types match.
        List<BaseExportAction> baseExportActionList = new ArrayList<>(30);
        baseExportActionList.add(new EmrModelExportAction(this, "epbs_model"));

        baseExportActionList.add(new EmrInvChangeTypeExportAction(this, "emr_invchangetype"));
        baseExportActionList.add(new EmrEnumItemExportAction(this, "emr_enum_item"));
        baseExportActionList.add(new EmrEnumValueExportAction(this, "emr_enum_val"));
        baseExportActionList.add(new EmrDimensionExportAction(this, "emr_dimension"));

        baseExportActionList.add(new EmrViewExportAction(this, "emr_struct_view"));
        baseExportActionList.add(new EmrPropertyExportAction(this, "emr_propertydefined"));
        baseExportActionList.add(new EmrPropertyValueExportAction(this, "emr_propertydefinedvalue"));

        // The dimension-type cache is global, so it holds types from every app. Each type whose
        // app number equals the model's source app adds two actions, one for its member tree
        // entity and one for its base member entity. For example, three matching types add six
        // actions here, in the map's iteration order.
        Map<Long, DimTypeBean> dimTypeBeanMap = DimTypeCacheHelper.get().getDimTypeMap();
        for (Map.Entry<Long, DimTypeBean> longDimTypeBeanEntry : dimTypeBeanMap.entrySet()) {
            DimTypeBean bean = longDimTypeBeanEntry.getValue();

            if (bean.getAppNumber().equals(modelCache.getModel().getSrcAppNum())) {
                baseExportActionList.add(new EmrMemberExportAction(this, bean.getMemberTreemodel()));

                baseExportActionList.add(new EmrBaseMemberExportAction(this, bean.getBaseMemberModel()));
            }
        }

        // Member property values are exported after the member actions, so the members they belong
        // to come earlier in the list.
        baseExportActionList.add(new EmrMemberPropExportAction(this, "emr_membpropval"));
        baseExportActionList.add(new FieldManageExportAction(this, "emr_fieldmanage")); // 字段管理
        baseExportActionList.add(new EmrDoMainExportAction(this, "emr_businessdomain"));
        baseExportActionList.add(new EmrBizModelExportAction(this, "emr_bizmodel"));

        baseExportActionList.add(new EmrBizModelDimExportAction(this, "emr_dimmodelref"));
        baseExportActionList.add(new EmrRelationFieldExportAction(this, "emr_relationmodelentity"));
        //参数设置
        baseExportActionList.add(new ParamSetExportAction(this, "epbs_preset_param"));
        //数据提报方案
        baseExportActionList.add(new DataSchemeControlExportAction(this, "emr_dataschemecontrol"));
        //数据调整方案
        baseExportActionList.add(new DataAdjSchemeExportAction(this, "emr_dataadjustscheme"));
        if(isExportAdjust()){
        }

        // Everything in this block is skipped unless report export is requested.
        if (isExportReport()) {
            //模板目录
            baseExportActionList.add(new EmrTemplateCatalogExportAction(this, "emr_templatecatalog"));
            //模板定义
            baseExportActionList.add(new EmrTemplateExportAction(this, "emr_templateentity"));
            //模板成员引用
            baseExportActionList.add(new EmrTemplateMemberQuoteExportAction(this, "emr_tplmemberquote"));

            //报表方案目录
            baseExportActionList.add(new EmrRptSchemeCatalogExportAction(this, "emr_reportschemecatalog"));
            //报表方案
            baseExportActionList.add(new EmrRptSchemeExportAction(this, "emr_rptscheme"));
            //数据录入方案参数
            baseExportActionList.add(new EmrReportDataCusSettingExportAction(this, "emr_reportdata_custseting"));
            // Rule categories and share factors are placed ahead of the rule entity.
            baseExportActionList.add(new RuleCategoryExportAction(this, "emr_rule_category"));
            baseExportActionList.add(new ShareRuleFactorExportAction(this, "emr_sharefactor_entity"));
            //映射关系 (before the rules, whose derivation and share logics hold mapping ids)
            baseExportActionList.add(new MappingRelationExportAction(this, "emr_mapping_relation"));
            //汇率方案表 (before the rules, whose translation logics hold rate scheme ids)
            baseExportActionList.add(new ExchangeRateSchemeExportAction(this, "emr_exchangeratescheme"));
            //规则表
            baseExportActionList.add(new RuleExportAction(this, "emr_rule_entity"));
            // Rule-to-template assignments follow the rules and the templates that they link.
            baseExportActionList.add(new RuleAssignTemplateExportAction(this, "emr_rule_assigntemplate"));
            //汇率表
            baseExportActionList.add(new ExchangeRateExportAction(this, "emr_exchangerate"));


            //任务分配
            baseExportActionList.add(new RuleTaskExportAction(this, "emr_rule_task_entity"));
            //控制校验、数据审核处理
            baseExportActionList.add(new ArticulationCheckExportAction(this, "emr_artcheck"));

        }
        return baseExportActionList;
    }

    @Override
    public QFilter getTemplateQFilter() {
        // Restricts templates to this model and to the selected business domains. With domains {1,
        // 2} this gives `model = modelId AND businessdomain in (1, 2)`; with no domains it returns
        // null.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        Set<Long> businessDomainIds = getDomainIds();
        if (!businessDomainIds.isEmpty()) {
            qFilter.and("businessdomain", QCP.in, businessDomainIds);
            return qFilter;
        }
        return null;
    }

    @Override
    public QFilter getTemplateMemberQuoteQFilter() {
        // Same pattern as the template filter, but keyed on `bizmodel`, so an empty business-model
        // set yields null.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        Set<Long> qfilterIds = getBizModelIds();
        if (!qfilterIds.isEmpty()) {
            qFilter.and("bizmodel", QCP.in, qfilterIds);
            return qFilter;
        }
        return null;
    }

    //这个是数据模型或主数据过滤的条件
    public QFilter getRptSchemeExportQFilter() {
        // Domain ids and business-model ids are merged into one set and both are matched against
        // the single `bizmodelid` field. For example, domains {5} and business models {7} give
        // `bizmodelid in (5, 7)`.
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        Set<Long> qfilterIds = new HashSet<>(16);
        Set<Long> businessDomainIds = getDomainIds();
        Set<Long> bizModelIds = getBizModelIds();
        if (businessDomainIds != null) {
            qfilterIds.addAll(businessDomainIds);
        }
        if (bizModelIds != null) {
            qfilterIds.addAll(bizModelIds);
        }
        // Only when both sources are empty or null does this return null.
        if (!qfilterIds.isEmpty()) {
            qFilter.and("bizmodelid", QCP.in, qfilterIds);
            return qFilter;
        }
        return null;

    }

}
