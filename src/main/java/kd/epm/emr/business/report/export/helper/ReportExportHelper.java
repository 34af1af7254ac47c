/*
 * Static helpers that prepare report exports. Record-dimension member lists are narrowed by
 * read/write data permission, then expanded into every member combination. Each combination yields
 * grouping keys and query filters for report records. Other methods turn member ranges and
 * template member quotes into concrete member ids. Ready-to-run export parameter objects are built
 * either from one open report's context plus its common page members, or from a list of report
 * rows. Defaults and previews for file and sheet naming rules are also produced here. Nothing is
 * shared between calls except two constants, but permFilter and the page-dimension conversion
 * change the maps and lists passed to them.
 */
package kd.epm.emr.business.report.export.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.OneReportSheetVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.TemplateBaseInfo;
import kd.epm.emr.business.report.export.service.ExcelSheetNameGeneratorService;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.service.MergePageDimManagerService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.service.IDimPermService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.DynaEntityObject;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class ReportExportHelper {

    /**
     * Gives callers the cache lifetime in seconds held in timeOut.
     */
    public static int getExpireTime(){
        return timeOut;
    }

    //缓存一天（秒）
    public final static int timeOut=2 * 3600 * 12;
    /**
     * Separator inside node ids of the form "id#group"; toIdGroup splits on it.
     */
    public final static String SEP="#";
    /**
     * @Description: 应用权限过滤
     * @param recordDimMemberMap 维度成员groupby对象
     * @return: void 
     */
    public static void permFilter(Map<String, List<ReportRecordDimMember>> recordDimMemberMap,long modelId){
        // One permission context for the model and READ_WRITE access serves every dimension in the
        // loop.
        PermContext ctx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        IDimPermService permService = DimPermFactory.getInstance();
        for (Map.Entry<String, List<ReportRecordDimMember>> entry : recordDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            // Member ids are collected into a set, so duplicate members in a list send each id to
            // the permission service only once.
            Set<Long> ids = entry.getValue().stream().map(DynaEntityObject::getId).collect(Collectors.toSet());
            Collection<Long> hasPermIds = permService.getMembIds(ctx, dimNum, ids);
            //没有维度权限
            if (CollectionUtils.isEmpty(hasPermIds)) {
                // The member list is emptied in place rather than removed from the map, so the
                // dimension key stays. getRecordMemGroupList then returns no combinations at all
                // for this input.
                entry.getValue().clear();
                continue;
            }
            //应用依赖权限的维度成员
            entry.getValue().removeIf(member -> !hasPermIds.contains(member.getId()));
        }
    }

    /**
     * Builds the cartesian product of the member lists, one map per combination from dimension key
     * to a single member. Example: A=[a1,a2] and B=[b1,b2,b3] give 2 × 3 = 6 maps, ordered by the
     * map's entry iteration order. A null or empty input map gives an empty list.
     */
    public static List<Map<String, ReportRecordDimMember>> getRecordMemGroupList(Map<String, List<ReportRecordDimMember>> recordDimMemberMap){
        List<Map<String, ReportRecordDimMember>> result = new ArrayList<>(16);
        if(MapUtils.isNotEmpty(recordDimMemberMap)){
            Queue<Map.Entry<String, List<ReportRecordDimMember>>> queue=new LinkedList<>(recordDimMemberMap.entrySet());
            while(!queue.isEmpty()){
                Map.Entry<String, List<ReportRecordDimMember>> entry = queue.poll();
                String key = entry.getKey();
                List<ReportRecordDimMember> members = entry.getValue();
                if(members.isEmpty()){
                    // An empty member list for any dimension means no full combination can exist,
                    // so the partial product is discarded and an empty list is returned.
                    return new ArrayList<>(16);
                }
                // The first dimension seeds one single-entry map per member. Each later dimension
                // multiplies the existing maps by its members.
                if(result.isEmpty()){
                    for(ReportRecordDimMember member:members){
                        Map<String, ReportRecordDimMember> map = new HashMap<>();
                        map.put(key,member);
                        result.add(map);
                    }
                }else{
                    List<Map<String, ReportRecordDimMember>> tempResult = new ArrayList<>(16);
                    for(Map<String, ReportRecordDimMember> existing:result){
                        for(ReportRecordDimMember member:members){
                            // Each existing map is copied before the new key is added, so
                            // combinations never share map instances.
                            Map<String, ReportRecordDimMember> map = new HashMap<>(existing);
                            map.put(key,member);
                            tempResult.add(map);
                        }
                    }
                    result=tempResult;
                }
            }
        }
        return result;
    }

    /**
     * Joins one id per record dimension with "|", in the order of recordDimMap (dimension key to
     * record field). Dimensions missing from the combination are skipped with no placeholder.
     * Example: main dim base id 100, currency member "DC" with main member default currency 5, and
     * another member id 7 give "100|5|7".
     */
    public static String getCombineKey(Map<String, ReportRecordDimMember> recordDimMemberMap,LinkedHashMap<String, String> recordDimMap,
                                       Pair<String,String> currencyPair,String mainDim){
        List<String> ids=new ArrayList<>(16);
        if(recordDimMap!=null){
            recordDimMap.forEach((k,v)->{
                ReportRecordDimMember rrdm = recordDimMemberMap.get(k);
                if(rrdm!=null){
                    String id="";
                    if("maindimmem".equals(v)){
                        // The main-dimension field matches on base member id rather than the
                        // member's own id.
                        id=rrdm.getBaseMemberId()+"";
                    }else if(currencyPair!=null && v.equals(currencyPair.p2) && "DC".equals(rrdm.getNumber())){
                        // A "DC" currency member has no fixed id of its own. The main-dimension
                        // member's default currency id stands in, and an empty string is used if
                        // the main dimension is absent from the combination.
                        rrdm = recordDimMemberMap.get(mainDim);
                        if(rrdm!=null){
                            id=rrdm.getDefaultCurrencyId()+"";
                        }
                    }else{
                        id=rrdm.getId()+"";
                    }
                    ids.add(id);
                }
            });

        }
        return String.join("|",ids);
    }
    /**
     * 获取文件分组唯一key
     * @param oneReportSheetVO 单个栏目信息
     * @param groupFiles 文件分组字段
     * @return 文件分组唯一key
     */
    public static String getFileCombineKey(OneReportSheetVO oneReportSheetVO,List<String> groupFiles){
        List<String> keys = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(groupFiles)){
            groupFiles.forEach(s->{
                String id="";
                // The report-group field groups by template id instead of a dimension member.
                if(EmrPropertyEntry.REPORT_GROUP.equals(s)){
                    id=oneReportSheetVO.getTemplateId()+"";
                }else{
                    ReportRecordDimMember rrd;
                    if ((rrd=oneReportSheetVO.getRecordDimMemberMap().get(s))!=null){
                        id=rrd.getBaseMemberId()+"";
                    }
                }
                keys.add(id);
            });
        }
        return CollectionUtils.isNotEmpty(keys)?String.join("|",keys):"getFileCombineKey";
    }

    /**
     * Without a property value the range is anchored on the member's view id and member id. With
     * one, it uses view number, property number, property value number, filter condition and
     * property value id. The member's scope is mapped to a RangeEnum in both cases.
     */
    public static MemberRangeItem getMemberRangeItem(long modelId, String dimNum, IDimensionMember member) {
        MemberRangeItem item=null;
        PropertyValueEntry propertyValue = member.getPropertyValue();
        if (propertyValue == null) {
            item = new MemberRangeItem(modelId, dimNum, member.getViewId(), member.getId(), RangeEnum.getRangeByVal(member.getScope()), true);
        } else{
            item = new MemberRangeItem(modelId, dimNum, member.getViewNumber(), propertyValue.getPropNum(),
                    propertyValue.getNumber(), RangeEnum.getRangeByVal(member.getScope()),member.getPropertyValue().getFilterCondition(),propertyValue.getId() ,true);
        }
        return item;
    }

    public static List<ReportRecordDimMember> getRecordDimMemberList(MemberRangeItem memberRangeItem){
        List<ReportRecordDimMember> memberList=new ArrayList<>(16);
        // Custom ranges and any scope other than ONLY are expanded through matchItems. Only a
        // plain ONLY range maps to the single member id it carries.
        if(memberRangeItem.isCustom() || RangeEnum.ONLY != memberRangeItem.getRangeEnum()){
            memberRangeItem.matchItems(m->addReportRecordDimMember(memberList,memberRangeItem.getModelId(),memberRangeItem.getDimNum(),m.getId()));
        }else{
            addReportRecordDimMember(memberList,memberRangeItem.getModelId(),memberRangeItem.getDimNum(),memberRangeItem.getMemberId());
        }
        return memberList;
    }

    public static void addReportRecordDimMember(List<ReportRecordDimMember> memberList,long modelId,String dimNum,long memberId){
        // Members come from the thread-level cache, and each is converted into a record member
        // bound to the model.
        MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimNum, memberId);
        memberList.add(ReportRecordDimMember.loadReportRecordDimMember(memberBean,modelId));
    }

    /**
     * 模板维度对应的成员范围
     * @param modelId 模型id
     * @param templateIds 模板列表
     * @param dimNumToIdMap 维度对应的id
     * @return (Long, Map<Long, Set<Long>>)<(模板，(维度,成员范围))>
     */
    public static Map<Long, Map<Long, Set<Long>>> getTemplateMemberRangeMap(long modelId,List<Long> templateIds, Map<String, Long> dimNumToIdMap){
        // Only quotes used for the common page or as filters are read. Of those, only member and
        // property quotes are kept.
        Set<TemplateMemberQuote> memberQuotes = TemplateMemberQuoteServiceImpl.getInstance()
                .queryTemplateMemberQuoteByTemplate("emr_tplmemberquote", templateIds, Sets.newHashSet(QuoteUseTypeEnum.COMMONPAGE.getValue(),QuoteUseTypeEnum.FILTER.getValue()))
                .stream().filter(e -> QuoteTypeEnum.MEMBER.getValue().equals(e.getType()) || QuoteTypeEnum.PROPERTY.getValue().equals(e.getType())).collect(Collectors.toSet());
        // 过滤新建字段
        memberQuotes.removeIf(p->ReportSchemeProvider.isNewCreateField(modelId,p));
        Map<Long, Map<Long, Set<Long>>> templateMemberRangeMap=new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(memberQuotes)){
            Map<Long, List<TemplateMemberQuote>> memberQuotesGroupByTemplate = memberQuotes.stream().collect(Collectors.groupingBy(TemplateMemberQuote::getTemplateId));
            // Only quotes whose dimension id appears among the values of dimNumToIdMap contribute.
            // Quotes on other dimensions are ignored.
            Set<Long> dimIds=new HashSet<>(dimNumToIdMap.values());
            memberQuotesGroupByTemplate.forEach((k,v)->{
                v.forEach(e->{
                    if(dimIds.contains(e.getDimensionId())){
                        Set<Long> ids=new HashSet<>(16);
                        SpreadMemberHelper.getMemberRangeItem(modelId,e).matchItems(m->ids.add(m.getId()));
                        // Several quotes on the same template and dimension are merged by set
                        // union. Example: ranges {1,2} and {2,3} end as {1,2,3}. A template with
                        // no matching quote has no entry in the result.
                        templateMemberRangeMap.computeIfAbsent(k,k1->new HashMap<>(16)).computeIfAbsent(e.getDimensionId(),k2->new HashSet<>(16)).addAll(ids);
                    }
                });
            });
        }
        return templateMemberRangeMap;
    }

    /**
     * Builds the record query filter: model, report scheme and template ids, plus one "in"
     * condition per record dimension that maps to a record field. Dimensions without a mapped
     * field are not filtered.
     */
    public static QFBuilder getReportQueryBuilder(long modelId, long rptSchemeId, List<Long> templateIds,
                                                  Map<String, List<ReportRecordDimMember>> recordDimMemberMap) {
        QFBuilder builder=new QFBuilder();
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(rptSchemeId);
        Pair<String, String> currencyPair = ReportSchemeProvider.getCurrencyPair(modelId, rptSchemeId);

        builder.add("model", "=", modelId);
        builder.add("rptscheme", "=", rptSchemeId);
        builder.and("template", "in", templateIds);
        // Default currencies of all main-dimension members are gathered during the loop. The
        // currency condition is built after the loop, so it sees every collected id whatever order
        // the map entries come in.
        Set<Long> defaultCurrencyIds=new HashSet<>(16);
        // An AtomicBoolean is used because the flag is set inside the forEach lambda, where a
        // plain local could not be reassigned.
        AtomicBoolean hasDc = new AtomicBoolean(false);
        recordDimMemberMap.forEach((k, v) -> {
            String fieldNum = recordDimMap.get(k);
            if (StringUtils.isNotEmpty(fieldNum)) {
                boolean isCurrency = currencyPair != null && fieldNum.equals(currencyPair.p2);
                boolean isMainDim = "maindimmem".equals(fieldNum);
                Set<Long> ids1=new HashSet<>(16);
                for (ReportRecordDimMember rrdm : v) {
                    // Reaching a "DC" currency member stops this dimension's loop. The ids
                    // gathered for the currency field are not used here anyway, since the currency
                    // condition is added separately below.
                    if(isCurrency && "DC".equals(rrdm.getNumber())){
                        hasDc.set(true);
                        break;
                    }
                    ids1.add(isMainDim?rrdm.getBaseMemberId():rrdm.getId());
                    if(isMainDim){
                        defaultCurrencyIds.add(rrdm.getDefaultCurrencyId());
                    }
                }
                // The currency field is excluded here so it gets exactly one condition, added
                // after the loop.
                if(CollectionUtils.isNotEmpty(ids1) && !isCurrency){
                    builder.add(fieldNum,"in",ids1);
                }
            }
        });
        if (currencyPair!=null){
            List<ReportRecordDimMember> memberList = recordDimMemberMap.get(currencyPair.p1);
            if(CollectionUtils.isNotEmpty(memberList)){
                Set<Long> ids=new HashSet<>(16);
                // If any "DC" member was seen, the currency field is matched against the main
                // members' default currencies instead of the listed currency ids. Example: main
                // members with default currencies 5 and 6 give currency in {5,6}. With no
                // main-dimension members the set stays empty and no currency condition is added.
                if(hasDc.get()){
                    ids.addAll(defaultCurrencyIds);
                }else{
                    memberList.forEach(e->ids.add(e.getId()));
                }
                if(CollectionUtils.isNotEmpty(ids)){
                    builder.add(currencyPair.p2,"in",ids);
                }
            }
        }

        return builder;
    }

    /**
     * Loads rows of the given entity, limited to the model and ids, and indexes them by their "id"
     * field. selectFields must therefore include id. Ids with no row are simply absent from the
     * map.
     */
    public static Map<Long, DynamicObject> groupDynaMap(Set<Long> ids,String entityName,String selectFields,long modelId){
        Map<Long, DynamicObject> idsMap=new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
        qfBuilder.and("id","in",ids);
        QueryServiceHelper.query(entityName, selectFields, qfBuilder.toArray()).forEach(e->{
            idsMap.put(e.getLong("id"), e);
        });
        return idsMap;
    }

    /**
     * Copies the sheet's model, business domain, record members, main dimension, report, template
     * and scheme into a report context flagged for export use.
     */
    public static ReportContext getReportContext(OneReportSheetVO oneReportSheetVO){
        ReportContext ctx = new ReportContext(oneReportSheetVO.getExportContext().getModelId(),oneReportSheetVO.getBizDomainId());
        ctx.setMainDimMemMap(oneReportSheetVO.getRecordDimMemberMap());
        ctx.setMainDimNum(oneReportSheetVO.getExportContext().getMainDim());
        ctx.setReportId(oneReportSheetVO.getReportId());
        ctx.setTemplateInfo(oneReportSheetVO.getTemplateInfo());
        ctx.setRptSchemeId(oneReportSheetVO.getExportContext().getRptSchemeId());
        ctx.setUseExport(true);
        return ctx;
    }

    /**
     * Returns an empty string when the id has no row, and the stored string otherwise.
     */
    public static String getDataByKey(Map<Long, DynamicObject> rowMap,long id,String key){
        String data="";
        DynamicObject row = rowMap.get(id);
        if(row!=null){
            data=row.getString(key);
        }
        return data;
    }

    /**
     * Collects literal values of data-area cells as row → column → value. Cells with formulas are
     * skipped, so only entered values are returned.
     */
    public static Map<Integer, Map<Integer, Object>> getCellVal4DataArea(ISheetManager sm){
        Map<Integer, Map<Integer, Object>> cellValMap=new HashMap<>(16);
        List<RangeModel> rangeModels = new ArrayList<>(16);
        sm.getAreaRanges().forEach(dsa->{
            rangeModels.add(new RangeModel(dsa.getAreaRange()));
            // Float ranges are added for both flag values only when the area is not in
            // relation-list mode. Relation-list areas contribute just their main range.
            if(!dsa.isRelationListMode()){
                rangeModels.addAll(dsa.getFloatRangeModels(true));
                rangeModels.addAll(dsa.getFloatRangeModels(false));
            }
        });
        ISheet sheet = sm.getSheet();
        // Overlapping ranges visit the same cell more than once. The later visit overwrites the
        // entry with the same cell value.
        rangeModels.forEach(rm->sheet.iteratorRangeCells(rm,cell->{
            if(!cell.hasFormula()){
                cellValMap.computeIfAbsent(cell.getRow(), k->new HashMap<>(16)).put(cell.getCol(),cell.getValue());
            }
        }));
        return cellValMap;
    }

    /**
     * 导出接口快速入参对象来自样本导出  封装导出参数
     * @param reportContext 导出栏目模板上下文
     * @param pageDimMemberMap 公共页面当前成员上下文
     * @return 导出接口参数
     */
    public static ReportExportParamVO buildReportExportParamVO(ReportContext reportContext, Map<String, ReportRecordDimMember> pageDimMemberMap){
        // A null page map is replaced by an empty one so the steps below never need null checks.
        if (pageDimMemberMap==null) {
            pageDimMemberMap=new HashMap<>(16);
        }
        ExportContext ctx = createExportContext(reportContext.getModelId(), reportContext.getRptSchemeId(), reportContext.getMainDimNum());
        TemplateBaseInfo templateBaseInfo = createTemplateBaseInfo(reportContext.getTemplateGroupId(), reportContext.getTemplateInfo(), reportContext.getSheetName());
        if (MapUtils.isNotEmpty(pageDimMemberMap)) {
            // A scheme id of 0 means no report scheme. In that case no dimensions count as record
            // dimensions, and no record members are copied to the sheet below.
            Set<String> reportRecordDims = reportContext.getRptSchemeId() == 0 ? Collections.emptySet() : new HashSet<>(reportContext.getMainDimMemMap().keySet());
            // This conversion removes page dimensions that have no merged page entry from
            // pageDimMemberMap. It runs before the copy below, so the sheet only keeps page
            // members that were actually applied.
            templateBaseInfo.getExportTemplateVO().setPageDimensionEntries(convertPageDimMemberMapToEntries(pageDimMemberMap, reportContext.getModelId(), reportContext.getTemplateId(), reportRecordDims));
        }
        Map<String, ReportRecordDimMember> recordDimMemberMap = new HashMap<>(16);
        if (reportContext.getRptSchemeId() != 0) {
            recordDimMemberMap.putAll(reportContext.getMainDimMemMap());
        }
        // The sheet name doubles as the file name in createReportExportParamVO.
        OneReportSheetVO sheetVO = createOneReportSheetVO(ctx, reportContext.getBizDomainId(), reportContext.getReportId(), templateBaseInfo, reportContext.getSheetName(), recordDimMemberMap);
        sheetVO.setPageDimMemberMap(new HashMap<>(pageDimMemberMap));
        return createReportExportParamVO(ctx, sheetVO, templateBaseInfo.getExportTemplateVO());
    }

    /**
     * 导出接口快速入参
     * @param reportList 业务单据行
     * @return 导出接口参数
     */
    public static List<OneFileVO> getOneFileVOList(List<DynamicObject> reportList){
        // The scheme and model are read from the first row only, so the list must be non-empty.
        // All rows are treated as belonging to that scheme and model.
        Long schemeId = ReportRecordHandler.getId(reportList.get(0), "rptscheme");
        Long modelId = ReportRecordHandler.getId(reportList.get(0), "model");
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
        String mainDim = ReportSchemeProvider.getMainDImNum(schemeId);
        long bizDomainId = ReportSchemeProvider.getBizDomainId(schemeId);
        ExportContext ctx = createExportContext(modelId, schemeId, mainDim);
        // One generator instance serves the whole loop, so repeated main-member and template name
        // pairs receive distinct sheet names.
        ExcelSheetNameGeneratorService nameGeneratorService = new ExcelSheetNameGeneratorService();
        OneFileVO oneFileVO = new OneFileVO(ctx);
        for (DynamicObject dyo : reportList) {
            String fileName = dyo.getString("maindimmem.name")+ NameConnectorEnum.UNDERLINE.getConnector() +dyo.getString("template.name");
            fileName = nameGeneratorService.generateUniqueSheetName(fileName);
            // The template tuple holds number, id and group, in that order.
            TemplateBaseInfo templateBaseInfo = createTemplateBaseInfo(dyo.getLong("template.group"), Tuple.create(dyo.getString("template.number"), dyo.getLong("template.id"), dyo.getLong("template.group")), dyo.getString("template.name"));
            Map<String, ReportRecordDimMember> recordDimMemberMap = ReportRecordHandler.collectRecordDimMemMap(dyo, modelId, recordDimMap);
            OneReportSheetVO sheetVO = createOneReportSheetVO(ctx, bizDomainId, ReportRecordHandler.getId(dyo, "report"), templateBaseInfo, fileName, recordDimMemberMap);
            // Every row becomes a sheet of the same single file. The returned list therefore
            // always has exactly one element.
            oneFileVO.addOneReportSheetVO(sheetVO);
        }
        oneFileVO.setFileName(ExportTaskHelper.getJobTitle(true));
        return Collections.singletonList(oneFileVO);
    }

    /**
     * 新建单文档对象
     * @param fileSettingVO 文件设置
     * @param sheetVO 栏目导出项
     * @return 单文档对象
     */
    public static OneFileVO createSimpleOneFileVO(ExportFileSettingVO fileSettingVO,OneReportSheetVO sheetVO){
        // The file takes its context and template info from the given sheet.
        OneFileVO oneFileVO = new OneFileVO(sheetVO.getExportContext());
        oneFileVO.setTemplateBaseInfo(sheetVO.getTemplateBaseInfo());
        Map<String, ReportRecordDimMember> fileDimMemberMap = new HashMap<>(16);
        // Only record members whose dimension is a file-grouping field are copied. With no
        // grouping fields the file member map stays empty.
        if(CollectionUtils.isNotEmpty(fileSettingVO.getGroupFile())){
            sheetVO.getRecordDimMemberMap().forEach((k,v)->{
                if(fileSettingVO.getGroupFile().contains(k)){
                    fileDimMemberMap.put(k,v);
                }
            });
        }
        oneFileVO.setFileDimMemberMap(fileDimMemberMap);
        return oneFileVO;
    }

    /**
     * 获取属性选择框
     * @param id id
     * @param sysPropEnum 系统属性枚举
     * @return 属性字段信息
     */
    public static EmrPropertyEntry getPropertyEntryByNode(String id, SysPropEnum sysPropEnum){
        // Resolves the node enum from its id and delegates to the enum overload.
        return getPropertyEntryByNode(FileNameRuleNodeEnum.getById(id),sysPropEnum);
    }

    /**
     * 获取属性选择框
     * @param nodeEnum 节点枚举
     * @param sysPropEnum 属性枚举
     * @return 属性字段信息
     */
    public static EmrPropertyEntry getPropertyEntryByNode(FileNameRuleNodeEnum nodeEnum, SysPropEnum sysPropEnum){
        EmrPropertyEntry entry = new EmrPropertyEntry();
        if(sysPropEnum!=null){
            // Only the report and fixed-value nodes produce a filled entry. Other nodes, or a null
            // property, give an empty entry.
            if(nodeEnum==FileNameRuleNodeEnum.REPORT || nodeEnum==FileNameRuleNodeEnum.FIXVALUE){
                entry.setId(IDUtils.toLong(nodeEnum.getId()));
                entry.setName(sysPropEnum.getName());
                // The number is formed as the node's group followed by the property value.
                entry.setNumber(nodeEnum.getGroup()+sysPropEnum.getValue());
            }
        }
        return entry;
    }

    /**
     * 获取属性选择框
     * @param dim 维度信息
     * @param sysPropEnum 属性枚举
     * @return 属性字段信息
     */
    public static EmrPropertyEntry getPropertyEntryByDim(DimensionBean dim, SysPropEnum sysPropEnum, PropBean customProp){
        // A null dimension gives an empty entry. A system property takes precedence over a custom
        // one, and only a custom property sets the entry id.
        EmrPropertyEntry entry = new EmrPropertyEntry();
        if(dim!=null){
            entry.setRefDimNumber(dim.getNumber());
            if(sysPropEnum!=null){
                entry.setNumber(sysPropEnum.getValue());
                entry.setName(sysPropEnum.getName());
            }else if(customProp!=null) {
                entry.setNumber(customProp.getNumber());
                entry.setName(customProp.getNameString());
                entry.setId(customProp.getId());
            }
        }
        return entry;
    }

    /**
     * 获取案例展示
     * @param modelCache 模型缓存
     * @param vo 文件设置
     * @param isFile true表示文件 false表示sheet页
     * @return 案例展示
     */
    public static String getFileNamePreview(EpbsModelCache modelCache, ExportFileSettingVO vo, boolean isFile) {
        String preview=null;
        if (vo != null && modelCache != null) {
            // The isFile flag picks both the connector and the rule list, from the file side or
            // the sheet side.
            NameConnectorEnum connectorEnum = isFile ? vo.getFileConnector() : vo.getSheetConnector();
            List<EmrPropertyEntry> rules = isFile ? vo.getFileNameRule() : vo.getSheetNameRule();
            if(CollectionUtils.isNotEmpty(rules) && connectorEnum!=null){
                preview = rules.stream().map(r -> {
                    // Labels are built per rule type. Report properties are prefixed with the
                    // report node's name, fixed values show their referenced field, and dimension
                    // properties are prefixed with the dimension name from the model cache. Any
                    // other rule shows its own name.
                    if (r.isReportProp()) {
                        return FileNameRuleNodeEnum.REPORT.getName() + r.getName();
                    } else if (r.isFixValueProp()) {
                        return r.getRefField();
                    } else if (r.getRefDimNumber() != null) {
                        return modelCache.getDimension(r.getRefDimNumber()).getNameString() + r.getName();
                    } else {
                        return r.getName();
                    }
                }).collect(Collectors.joining(connectorEnum.getConnector()));
            }
        }
        // Missing rules, a missing connector, a null setting or cache, or a blank joined result
        // all fall back to the default name.
        if(StringUtils.isBlank(preview)){
            preview= getDefaultFileName(isFile);
        }
        return preview;
    }

    /**
     * 默认文件名称
     * @param isFile true表示文件 false表示sheet页
     * @return 默认文件名称
     */
    public static String getDefaultFileName(boolean isFile) {
        // Files default to a localized text loaded under key ReportExportHelper_0; sheets default
        // to "sheet1".
        return isFile ? ResManager.loadKDString("导出报表","ReportExportHelper_0","epm-emr-business",new Object[0]) :  "sheet1";
    }

    /**
     * 默认文件设置
     * @param modelId 模型id
     * @param groupFile 导出文件分组字段
     * @param groupSheet 导出sheet分组字段
     * @return ExportFileSettingVO
     */
    public static ExportFileSettingVO defaultExportFileSettingVO(Long modelId,List<String> groupFile,List<String> groupSheet){
        // Both connectors default to underscore, even when no model id is given.
        ExportFileSettingVO vo = new ExportFileSettingVO();
        vo.setFileConnector(NameConnectorEnum.UNDERLINE);
        vo.setSheetConnector(NameConnectorEnum.UNDERLINE);
        // Grouping fields and naming rules are only filled when the model id passes
        // IDUtils.isNotNull. Each list is set only when non-empty.
        if(IDUtils.isNotNull(modelId)){
            EpbsModelCache modelCache=EpbsModelCacheHelper.get(modelId);
            if(CollectionUtils.isNotEmpty(groupFile)){
                vo.setGroupFile(groupFile);
                vo.setFileNameRule(defaultNameRulesFromGroup(groupFile,modelCache));
            }
            if (CollectionUtils.isNotEmpty(groupSheet)) {
                vo.setGroupSheet(groupSheet);
                vo.setSheetNameRule(defaultNameRulesFromGroup(groupSheet,modelCache));
            }
        }
        return vo;
    }

    /**
     * 根据分组字段生成默认名称生成字段
     * @param modelCache 模型缓存
     * @param groupFile 导出文件分组字段
     * @return 默认名称生成字段
     */
    public static List<EmrPropertyEntry> defaultNameRulesFromGroup(List<String> groupFile,EpbsModelCache modelCache){
        // Returns null, not an empty list, when there are no grouping fields.
        List<EmrPropertyEntry> rules = null;
        if (CollectionUtils.isNotEmpty(groupFile)) {
            rules = new ArrayList<>(16);
            for (String group : groupFile) {
                // Report and fixed-value groups become node entries using the NAME property. Any
                // other group is read as a dimension number and becomes a NUMBER entry.
                if(FileNameRuleNodeEnum.REPORT.getGroup().equals(group) || FileNameRuleNodeEnum.FIXVALUE.getGroup().equals(group)){
                    rules.add(getPropertyEntryByNode(FileNameRuleNodeEnum.getByGroup(group), SysPropEnum.NAME));
                }else{
                    if (modelCache != null) {
                        DimensionBean dimension = modelCache.getDimension(group);
                        // A group that is not a dimension in the cache still adds an entry, but an
                        // empty one, because getPropertyEntryByDim ignores a null dimension. With
                        // a null cache the group is skipped entirely.
                        rules.add(getPropertyEntryByDim(dimension, SysPropEnum.NUMBER, null));
                    }
                }
            }

        }
        return rules;
    }

    /**
     * Maps each node id to its group part. Example: "5#abc" gives "abc", while "abc" stays "abc".
     * A null or empty input is returned unchanged.
     */
    public static List<String> getGroups(List<String> nodeIds){
        if(CollectionUtils.isNotEmpty(nodeIds)){
            return nodeIds.stream().map(id->toIdGroup(id).p2).collect(Collectors.toList());
        }
        return nodeIds;
    }

    /**
     * Only ids that split into exactly two parts on SEP are separated. Example: "1#2#3" splits
     * into three parts and falls back to using the whole id as the group.
     */
    private static Pair<Long,String> toIdGroup(String id){
        if(id!=null && id.contains(ReportExportHelper.SEP)){
            String[] split = id.split(ReportExportHelper.SEP);
            if(split.length==2){
                return Pair.onePair(IDUtils.toLong(split[0]),split[1]);
            }
        }
        return Pair.onePair(IDUtils.toLong(id),id);
    }

    /**
     * The separator is passed to String.split, which reads it as a regular expression, so
     * characters such as "." or "|" keep their regex meaning. Example: {"a!b","b!c"} with "!"
     * gives {a,b,c}. Trailing empty parts are dropped by split. A blank separator or empty input
     * gives an empty set.
     */
    public static Collection<String> getNumbersFromLongNumbers(Set<String> longNumbers,String sep){
        Set<String> numbers=new HashSet<>(16);
        if(CollectionUtils.isNotEmpty(longNumbers) && StringUtils.isNotBlank(sep)){
            for(String longNumber:longNumbers){
                for(String number:longNumber.split(sep)){
                    numbers.add(number);
                }
            }
        }
        return numbers;
    }
    //公共页面相关逻辑
    private static List<IPageDimensionEntry> convertPageDimMemberMapToEntries(Map<String, ReportRecordDimMember> pageDimMemberMap, long modelId, long templateId, Set<String> reportRecordDims) {
        // Returns an empty list when there are no page members or no template id.
        List<IPageDimensionEntry> pageDimensionEntries=new ArrayList<>(16);
        if (MapUtils.isEmpty(pageDimMemberMap) || IDUtils.isNull(templateId)) {
            return pageDimensionEntries;
        }
        // Merged page dimensions are resolved per model and template, with the report's record
        // dimensions passed in.
        Map<String, IPageDimensionEntry> mergePageDimMap = MergePageDimManagerService.getInstance(modelId, templateId, reportRecordDims).getMergePageDimMap();
        Iterator<Map.Entry<String, ReportRecordDimMember>> iterator = pageDimMemberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String,ReportRecordDimMember> entry =iterator.next();
            ReportRecordDimMember dimMember = entry.getValue();
            IPageDimensionEntry pageDimensionEntry = mergePageDimMap.get(entry.getKey());
            if(pageDimensionEntry==null){
                // Page dimensions unknown to the template are removed from the caller's map
                // through the iterator. This change is visible to the caller.
                iterator.remove();
                continue;
            }
            // The page entry is given exactly one default member, copied from the record member
            // with its view id and view number.
            EmrDefaultDimMember member=new EmrDefaultDimMember(dimMember.getId(),dimMember.getName(),dimMember.getNumber());
            member.setViewId(dimMember.getViewId());
            member.setViewNumber(dimMember.getViewNumber());
            pageDimensionEntry.setMembers(Collections.singletonList(member));
            pageDimensionEntries.add(pageDimensionEntry);
        }
        return pageDimensionEntries;
    }
    /**
     * Every context built here is a report export to XLSX with packaging turned off.
     */
    private static ExportContext createExportContext(long modelId, long rptSchemeId, String mainDim) {
        ExportContext ctx = new ExportContext();
        ctx.setModelId(modelId);
        ctx.setRptSchemeId(rptSchemeId);
        ctx.setExportTypeEnum(ExportTypeEnum.REPORT);
        ctx.setMainDim(mainDim);
        ctx.setFileFormat(FileFormatEnum.XLSX);
        ctx.setNeedPackage(false);
        return ctx;
    }
    private static TemplateBaseInfo createTemplateBaseInfo(long templateGroupId, Tuple<String, Long, Long> templateInfo, String templateName) {
        // A new ExportTemplateVO is created each time and wrapped together with the template tuple
        // and a localized name.
        ExportTemplateVO templateVO = new ExportTemplateVO();
        templateVO.setTemplateGroupId(templateGroupId);
        TemplateBaseInfo templateBaseInfo = new TemplateBaseInfo(templateVO);
        templateBaseInfo.setTemplateInfo(templateInfo);
        templateBaseInfo.setTemplateName(new LocaleString(templateName));
        return templateBaseInfo;
    }
    /**
     * Creates a sheet entry that shares the given context and template info. The record member map
     * is assigned, not copied.
     */
    private static OneReportSheetVO createOneReportSheetVO(ExportContext ctx, long bizDomainId, long reportId, TemplateBaseInfo templateBaseInfo, String sheetName, Map<String, ReportRecordDimMember> recordDimMemberMap) {
        OneReportSheetVO sheetVO = new OneReportSheetVO();
        sheetVO.setBizDomainId(bizDomainId);
        sheetVO.setReportId(reportId);
        sheetVO.setExportContext(ctx);
        sheetVO.setTemplateBaseInfo(templateBaseInfo);
        sheetVO.setRecordDimMemberMap(recordDimMemberMap);
        sheetVO.setSheetName(sheetName);
        return sheetVO;
    }
    private static ReportExportParamVO createReportExportParamVO(ExportContext ctx, OneReportSheetVO sheetVO, ExportTemplateVO exportTemplateVO) {
        // Wraps one sheet into one file named after the sheet, and that file into parameters that
        // also carry the same context and the single template.
        OneFileVO oneFileVO = new OneFileVO(ctx);
        oneFileVO.setFileName(sheetVO.getSheetName());
        oneFileVO.addOneReportSheetVO(sheetVO);
        ReportExportParamVO paramVO = new ReportExportParamVO();
        paramVO.setOneFileVOList(Collections.singletonList(oneFileVO));
        paramVO.setExportContext(ctx);
        paramVO.setExportTemplateList(Collections.singletonList(exportTemplateVO));
        return paramVO;
    }
}
