/*
 * Static helpers for articulation-check formulas: formula text checks, template and catalog
 * lookups, id conversion, duplicate-number checks and report scheme reads. Most methods query
 * entities directly through QueryServiceHelper. getXList, getMaiDim, loadReportScheme and
 * getAllSetting go through global or thread caches keyed by their arguments, so repeated calls in
 * one thread or with the same formula skip the query. getMaiDim builds on loadReportScheme and
 * reads the scheme's dims entry rows with the path constants.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.cache.DimTypeCache;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class ArticulationCheckHelper {

    private static final Log LOG = LogFactory.getLog(ArticulationCheckHelper.class);

    /**
     * Property paths read from each row of the scheme's dims entry: the dimension type number
     * identifies the entity dimension, and the dimension number is what getMaiDim returns.
     */
    public static final String DIM_DTYPEID_NUMBER = "dim.dtypeid.number";
    public static final String DIM_NUMBER         = "dim.number";
    public static final String DIMS_ENTRYENTITY         = "dims_entryentity";

    public static List<String> getXList(String formula) {
        // The result is cached globally under the formula text plus a suffix, so identical formula
        // strings parse once and share one list.
        return (List<String>)GlobalCacheServiceHelper.getOrLoadNode(String.format("%s|getXList", formula), ()->{
            return ChkFormulaServiceHelper.getFormulaStringList(formula, "X");
        });
    }

    public static boolean isSpecialFormula(String formula) {
        boolean isJudge = false;
        // Upper-casing with a fixed English locale makes the match case-insensitive without
        // locale-specific letter mapping. E.g. "round(a,2)" becomes "ROUND(A,2)" and counts as
        // special. One occurrence anywhere in the text of a listed name followed by a parenthesis
        // is enough.
        formula = formula.toUpperCase(Locale.ENGLISH);
        if (formula.contains("IF(")
                || formula.contains("AND(")
                || formula.contains("OR(")
                || formula.contains("ROUND(")
                || formula.contains("ABS(")
                || formula.contains("LEN("))
            isJudge = true;
        return isJudge;
    }

    public static Map<Long, Long> getGroupId2LastTempIdMap(long modelId){
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("model", "=", modelId);
        // 只筛选固定表和动态表
        filters[1] = new QFilter("templatetype", "in", Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getValue()), String.valueOf(TemplateTypeEnum.DYNAMIC.getValue())));
        filters[2] = new QFilter("status", "=", "1");
        // Rows come back by versionnumber descending and putIfAbsent keeps the first per group, so
        // each group maps to its highest version. E.g. group 7 with version 3 (id 30) and version
        // 2 (id 20) maps 7 to 30.
        DynamicObjectCollection tpls = QueryServiceHelper.query("emr_templateentity", "id,number,name,group,versionnumber", filters, "versionnumber desc");
        Map<Long, Long> map = new HashMap<>(16);
        tpls.forEach(t -> map.putIfAbsent(t.getLong("group"), t.getLong("id")));
        return map;
    }

    public static  List<Long> getTemplateIds(Long templateId){
        // Returns ids of all templates in the same group as the given one, the given id included.
        // An unknown id gives an empty list, and no model or status filter applies.
        DynamicObject template = QueryServiceHelper.queryOne("emr_templateentity", "group", new QFilter[] { new QFilter("id", "=", templateId) });
        if (template == null)
            return new ArrayList<Long>();
        return QueryServiceHelper.query("emr_templateentity", "id", new QFBuilder("group", "=", template.getLong("group")).toArray())
                .stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    public static  List<Long> getTemplateIds(Collection<Long> templateIdList){
        DynamicObjectCollection templates = QueryServiceHelper.query("emr_templateentity", "group", new QFilter[] { new QFilter("id", "in", templateIdList) });
        if (CollectionUtil.isEmpty(templates))
            return new ArrayList<>();
        // Groups are collected into a set so a group shared by several inputs is queried once; the
        // result holds every template id of every group found.
        return QueryServiceHelper.query("emr_templateentity", "id", new QFBuilder("group", "in",
                        templates.stream().map(p -> p.getLong("group")).collect(Collectors.toSet())).toArray())
                .stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId) {
        DynamicObject cataLog = QueryServiceHelper.queryOne("emr_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", "=", templatecatalogId)});
        if (cataLog == null)
            return new ArrayList<>();
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // Matches the catalog itself and any catalog whose longnumber starts with its longnumber
        // plus a dot. E.g. "01.02" covers "01.02" and "01.02.05" but not "01.020".
        qf.add("longnumber", "like", cataLog.getString("longnumber") + ".%");
        qf.or("longnumber", "=", cataLog.getString("longnumber"));
        Set<Long> cataLogIds = QueryServiceHelper.query("emr_templatecatalog", "id", qf.toArray())
                .stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        return QueryServiceHelper.query("emr_templateentity", "id",
                new QFBuilder("templatecatalog", "in", cataLogIds).toArray())
                .stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 将Object数据转换为Set
     * @param array array
     * @return Set<Long>
     */
    public static Set<Long> convertArrayToLong(Object[] array) {
        Set<Long> result = new HashSet<>(array.length);
        for (Object s : array) {
            // Nulls and values whose text is empty are skipped, and equal ids collapse into one
            // entry of the set.
            if( s == null || !StringUtils.isNotEmpty(s.toString()))
                continue;
            result.add(convertObjToLong(s));
        }
        return result;
    }

    public static Long convertObjToLong(Object obj) {
        // Null maps to 0. A String is parsed, so non-numeric text throws NumberFormatException.
        // Any other type is cast to Long, so an Integer throws ClassCastException.
        if (obj == null) {
            return 0L;
        } else if (obj instanceof String) {
            return Long.valueOf((String)obj);
        } else {
            return (Long) obj;
        }
    }

    public static boolean existsFormula(ChkFormulaModel chkFormulaModel) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", chkFormulaModel.getModelId());
        qfBuilder.and("businessmodel", "=", chkFormulaModel.getBusinessModel());
        qfBuilder.and("reportscheme", "=", chkFormulaModel.getReportScheme());
        qfBuilder.and("number", "=", chkFormulaModel.getNumber());
        // Excluding the formula's own id lets the check run on a saved formula without matching
        // itself. True means another formula in the same model, business model and report scheme
        // already uses this number.
        qfBuilder.and("id", "!=", chkFormulaModel.getId());

        return QueryServiceHelper.exists("emr_artcheck", qfBuilder.toArray());
    }

    public static String getMaiDim(long schemeId) {

        // Cached per thread by scheme id. The loader scans the scheme's dims rows for the one
        // whose dimension type number equals the default entity dimension's number.
        DynamicObject object =  (DynamicObject)EpbsThreadCache.get("emr_rptscheme", "getMainDim", schemeId, ()->{
            DynamicObject dynamicObject = loadReportScheme(schemeId);
            if(dynamicObject != null){
                DynamicObjectCollection dims = dynamicObject.getDynamicObjectCollection(DIMS_ENTRYENTITY);
                for(DynamicObject dim : dims){
                    if(DefaultDimensionEnum.Entity.getNumber().equals(dim.getString(DIM_DTYPEID_NUMBER))){
                        return dim;
                    }
                }
            }
            return null;
        });
        // A missing scheme or a scheme with no entity row yields null.
        if (object != null)
            return object.getString(DIM_NUMBER);
        return null;
    }

    public static DynamicObject loadReportScheme(long schemeId){
        // Cached per thread under a key joined from the method name and the scheme id with "!".
        return (DynamicObject)ReportThreadCache.getRptScheme(String.join("!","loadReportScheme", schemeId + ""), ()->
                BusinessDataServiceHelper.loadSingle(schemeId, "emr_rptscheme"));
    }

    /**
     *
     * @param typeId   维度类型ID
     * @return 成员树模型实体编码
     */
    public static String getDimensionEntityNumberByTypeId(long typeId) {
        DimTypeCache dimTypeCache = DimTypeCacheHelper.get();
        return dimTypeCache.getDimTypeById(typeId).getMemberTreemodel();
    }


    public static DynamicObjectCollection getAllSetting(long modelId, long businessId, long schemeId) {
        // Cached per thread by model, business model and scheme, and returns only id and number of
        // every articulation-check formula in that scope.
        return (DynamicObjectCollection)EpbsThreadCache.get("getAllSetting", modelId, businessId, schemeId,  ()->{
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", modelId));
            qfBuilder.add(new QFilter("businessmodel", "=", businessId));
            qfBuilder.add(new QFilter("reportscheme", "=", schemeId));
            return QueryServiceHelper.query("emr_artcheck","id,number",qfBuilder.toArray());
        });
    }
}
