/*
 * Turns a saved ad hoc analysis definition into a TableRunningParam and answers questions about
 * the row, column and measure layout it holds. initTableRunningParam reads the head area, resolves
 * the business model from the model cache, and then calls initMD or initRD. The branch fills the
 * page, row and column dimension maps, the measures, where the measures sit and a query session
 * id. The other static methods read those maps back for the readers, and queryFirst/queryArea send
 * the query to the RD or MD query helper. dispose closes the session id that init stored, so it
 * belongs after the last query.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.FmoneyAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRCMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableSelectedItem;
import kd.epm.emr.business.adanalytics.spreadv2.md.MDBaseHelper;
import kd.epm.emr.business.adanalytics.spreadv2.md.MDQureyDataHelper;
import kd.epm.emr.business.adanalytics.spreadv2.rd.RDBaseHelper;
import kd.epm.emr.business.adanalytics.spreadv2.rd.RDQureyDataHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.IReadData;
import kd.epm.emr.business.adanalytics.spreadv2.utils.DtoUtils;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Holds no state of its own; every method is static and works only on the TableRunningParam or
 * TableInput passed in.
 */
public class TableRunningParamHelper {

    /**
     * Throws KDBizException when the main entity dimension has an empty number. The dimension
     * maps, measures and session id are filled by whichever branch the model type selects.
     */
    public static TableRunningParam initTableRunningParam(AdanalyticsSavaDto adanalyticsSavaDto, IPageCache pageCache){
        //模型参数
        TableRunningParam tableRunningParam = new TableRunningParam();
        tableRunningParam.setWorkSheetName(ResManager.loadKDString("即席分析","AdanalyticsHelper_5", "epm-emr-business", new Object[0]));
        tableRunningParam.setAdanalyticsSavaDto(adanalyticsSavaDto);
        Long modelId = adanalyticsSavaDto.getHeadAreaDto().getModelId();
        tableRunningParam.setModelId(modelId);
        // Both the model cache and the business model come from ids on the head area: modelId
        // picks the cache, and bizModelId picks the business model inside it.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(adanalyticsSavaDto.getHeadAreaDto().getBizModelId());
        tableRunningParam.setBizModelBean(bizModelBean);
        //合并主体
        String mainEntityDim = ((DimensionBean)epbsModelCache.getDimensionById(adanalyticsSavaDto.getHeadAreaDto().getMainEntityId())).getNumber();
        if(StringUtils.isEmpty(mainEntityDim)){
            throw new KDBizException(ResManager.loadKDString("合并主体维度不能为空。","AdanalyticsHelper_3", "epm-emr-business", new Object[0]));
        }
        tableRunningParam.setMainEntityDim(mainEntityDim);
        //行列维度信息
        if(bizModelBean.isMultiAndNotExtModel()){
            //多维模型
            initMD(tableRunningParam ,adanalyticsSavaDto, bizModelBean);
        }else {
            //关系模型
            initRD(tableRunningParam, adanalyticsSavaDto, bizModelBean);
        }
        tableRunningParam.setLoadNodataMember(adanalyticsSavaDto.getHeadAreaDto().isFilterNodataMember());
        tableRunningParam.setPageSize(adanalyticsSavaDto.getHeadAreaDto().getPageSize());
        // The page cache rides along on the param, so later steps that get only the param can
        // reach it.
        tableRunningParam.setPageCache(pageCache);
        return tableRunningParam;
    }

    /**
     * For the page, row and column axes in turn, this first builds TableRowColInfo entries from
     * the map as received. Only after that does it replace the map on modelParam with
     * getFieldMemberMap's result. Swapping these two steps would build the infos from the
     * rewritten map.
     */
    protected static void initMD(TableRunningParam tableRunningParam
            , AdanalyticsSavaDto adanalyticsSavaDto, BizModelBean bizModelBean){
        MuiltModelParam modelParam = adanalyticsSavaDto.getRightAreaDto().getMuiltModelParam();
        //页签
        List<TableRowColInfo> pages = MDBaseHelper.getRowColPageInfos(bizModelBean, modelParam.getPageMap(), false);
        tableRunningParam.setPageDims(DtoUtils.convertToMap(pages));
        modelParam.setPageMap(MDBaseHelper.getFieldMemberMap(bizModelBean, modelParam.getPageMap()));
        //行
        List<TableRowColInfo> rows = MDBaseHelper.getRowColPageInfos(bizModelBean, modelParam.getRowMap(), false);
        tableRunningParam.setRowDims(DtoUtils.convertToMap(rows));
        modelParam.setRowMap(MDBaseHelper.getFieldMemberMap(bizModelBean, modelParam.getRowMap()));
        //列
        List<TableRowColInfo> cols = MDBaseHelper.getRowColPageInfos(bizModelBean, modelParam.getColMap(), true);
        tableRunningParam.setColDims(DtoUtils.convertToMap(cols));
        modelParam.setColMap(MDBaseHelper.getFieldMemberMap(bizModelBean, modelParam.getColMap()));
        //度量
        tableRunningParam.setMeasurePosition(0);  //位置 0 列， 1 行
        tableRunningParam.setMeasureNumber(FloatAreaHandler.coventFieldNum("Metric", true));
        List<String> measureCols = new ArrayList<>(1);
        measureCols.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        tableRunningParam.setMeasures(measureCols);
        tableRunningParam.setHideMeasure(true);   //是否隐藏度量
        // The SDM map is built from modelParam after its page, row and column maps have been
        // rewritten above.
        tableRunningParam.setSdmPVMap( MDBaseHelper.getSdmPVMap(bizModelBean, modelParam) );
        //MD数据查询服务
        tableRunningParam.setDataQuerySessionId("emr_adanalytics_md_" + GlobalIdUtil.genGlobalLongId());
    }

    /**
     * Hidden dimensions are merged into the page dimensions. The measure position is chosen before
     * rows and columns are built, because their metric flag depends on it.
     */
    protected static void initRD(TableRunningParam tableRunningParam
            , AdanalyticsSavaDto adanalyticsSavaDto, BizModelBean bizModelBean){
        Long modelId = adanalyticsSavaDto.getHeadAreaDto().getModelId();
        RelationModelParam relationModelParam = adanalyticsSavaDto.getRightAreaDto().getRelationModelParam();
        //页签
        List<TableRowColInfo> pages = RDBaseHelper.createtRowColPageInfos(bizModelBean, relationModelParam, relationModelParam.getPageMap(), false);
        tableRunningParam.setPageDims(DtoUtils.convertToMap(pages));
        List<TableRowColInfo> hides = RDBaseHelper.createtRowColPageInfos(bizModelBean, relationModelParam, relationModelParam.getHideMap(), false);
        // Entries are keyed by number, so a hidden dimension with the same number as a page
        // dimension replaces it.
        for(TableRowColInfo page : hides){
            tableRunningParam.getPageDims().put(page.getNumber(), page);
        }
        //度量
        if(relationModelParam.getValAreaType() == FmoneyAreaTypeEnum.ROWAREA.getIndex()){
            tableRunningParam.setMeasurePosition(1);  //位置 0 列， 1 行
            tableRunningParam.setHideMeasure(false);
        }else if(relationModelParam.getValAreaType() == FmoneyAreaTypeEnum.PAGEAREA.getIndex()){
            tableRunningParam.setMeasurePosition(0);  //位置 0 列， 1 行
            tableRunningParam.setHideMeasure(true);
        }else {
            tableRunningParam.setMeasurePosition(0);  //位置 0 列， 1 行
            tableRunningParam.setHideMeasure(false);
        }
        //行
        List<TableRowColInfo> rows = RDBaseHelper.createtRowColPageInfos(bizModelBean, relationModelParam, relationModelParam.getRowMap(), tableRunningParam.getMeasurePosition()==1);
        tableRunningParam.setRowDims(DtoUtils.convertToMap(rows));
        //列
        List<TableRowColInfo> cols = RDBaseHelper.createtRowColPageInfos(bizModelBean, relationModelParam, relationModelParam.getColMap(), tableRunningParam.getMeasurePosition()==0);
        tableRunningParam.setColDims(DtoUtils.convertToMap(cols));
        //度量
        List<String> measures = new ArrayList<>(relationModelParam.getValList().size());
        // Value ids that resolve to no business model dimension are dropped. For example, three
        // ids with one unknown give a two-element list.
        relationModelParam.getValList().forEach( v -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(v);
            if(bizModelDim != null){
                measures.add(bizModelDim.getNumber());
            }
        });
        tableRunningParam.setMeasures(measures);
        List<String> measureCols = new ArrayList<>(relationModelParam.getValList().size());
        relationModelParam.getValList().forEach( v -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(v);
            if(bizModelDim != null){
                measureCols.add(bizModelDim.getNumber()); //表格内的列度量
            }
        });
        // Uses the same measure field number as the MD branch, even though the measure list itself
        // comes from the value list.
        tableRunningParam.setMeasureNumber(FloatAreaHandler.coventFieldNum("Metric", true));
        tableRunningParam.setMeasures(measureCols);
        // Unlike the MD branch, the SDM map here is looked up by model id and business model id
        // together with the relational parameters.
        tableRunningParam.setSdmPVMap(RDBaseHelper.getSdmPVMap(modelId, bizModelBean.getId(), relationModelParam));
        //RD数据查询服务
        tableRunningParam.setDataQuerySessionId("emr_adanalytics_rd_" + GlobalIdUtil.genGlobalLongId());
    }

    /**
     * 获取非度量的行或列字段
     * @param tableRunningParam
     * @param isRow
     * @return
     */
    public static List<String> getRowOrColFieldNumbers(TableRunningParam tableRunningParam, boolean isRow){
        // Keeps only non-metric entries and returns their keys in the map's iteration order.
        Map<String, TableRowColInfo> fieldMap = tableRunningParam.getRowOrColDims(isRow);
        List<String> fieldNumbers = new ArrayList<>(fieldMap.size());
        for(Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()){
            if(!entry.getValue().isMetric()){
                fieldNumbers.add(entry.getKey());
            }
        }
        return fieldNumbers;
    }

    public static List<String> getRowAndColFieldNumbers(TableRunningParam tableRunningParam){
        // Row fields come first, then column fields. The capacity of 16 is only a starting size.
        List<String> selectFields = new ArrayList<>(16);
        selectFields.addAll(getRowOrColFieldNumbers(tableRunningParam, true));
        selectFields.addAll(getRowOrColFieldNumbers(tableRunningParam, false));
        return selectFields;
    }

    /**
     * 行或列所有的编码
     * @param tableRunningParam
     * @param isRow
     * @return
     */
    public static List<String> getAllFieldNumbers(TableRunningParam tableRunningParam, boolean isRow){
        // Metric entries are included here, unlike getRowOrColFieldNumbers. getFieldIndex depends
        // on that full list.
        Map<String, TableRowColInfo> fieldMap = tableRunningParam.getRowOrColDims(isRow);
        List<String> fieldNumbers = new ArrayList<>(fieldMap.size());
        for(Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()){
            fieldNumbers.add(entry.getKey());
        }
        return fieldNumbers;
    }

    /**
     * 获取某一行或列的所有度量编码
     * @param tableRunningParam
     * @param isRow
     * @return
     */
    public static List<String> getMeasureFieldNumbers(TableRunningParam tableRunningParam, boolean isRow){
        // Flattens the selected value lists of every metric entry on the axis. Non-metric entries
        // add nothing, so an axis without metrics yields an empty list.
        Map<String, TableRowColInfo> fieldMap = tableRunningParam.getRowOrColDims(isRow);
        List<String> fieldNumbers = new ArrayList<>(fieldMap.size());
        for(Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()){
            if(entry.getValue().isMetric()){
                fieldNumbers.addAll(entry.getValue().getSelectedItem().getValList());
            }
        }
        return fieldNumbers;
    }

    /**
     * 获取索引和维度的对应关系
     * @param tableRunningParam
     * @param isRow
     * @return
     */
    public static Map<Integer, TableRowColInfo> getRowOrColIndexMap(TableRunningParam tableRunningParam, boolean isRow){
        // The result is keyed by each entry's own getFieldIndex. If two entries share an index,
        // the one iterated later wins.
        Map<String, TableRowColInfo> fieldMap = tableRunningParam.getRowOrColDims(isRow);
        Map<Integer, TableRowColInfo> result = new HashMap<>(fieldMap.size());
        for(Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()){
            result.put(entry.getValue().getFieldIndex(), entry.getValue());
        }
        return result;
    }

    /**
     * 获取行或列字段的索引顺序
     * @param tableRunningParam
     * @param isRow
     * @param fieldNumber
     * @return
     */
    public static int getFieldIndex(TableRunningParam tableRunningParam, boolean isRow, String fieldNumber){
       // Returns the position in the full key list, or -1 when the number is absent. This is a
       // list position, not the getFieldIndex value stored on the entry.
       List<String> filedNumbers =  getAllFieldNumbers(tableRunningParam, isRow);
       return filedNumbers.indexOf(fieldNumber);
    }

    /**
     * 获取度量所在的行或列的
     * @param tableRunningParam
     * @param isRow
     * @return
     */
    public static TableRowColInfo getRowOrColOfMeasure(TableRunningParam tableRunningParam, boolean isRow){
        // Returns the first metric entry in iteration order, or null when the axis has none.
        Map<String, TableRowColInfo> fieldMap = tableRunningParam.getRowOrColDims(isRow);
        for(Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()){
            if(entry.getValue().isMetric()){
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 首次查询数据
     * @param tableRunningParam
     * @return
     */
    public static boolean  queryFirst(TableRunningParam tableRunningParam, IReadData iReadData){
        // Relational and extended multi-dimensional models go to the RD helper, and all others go
        // to MD. The boolean result comes straight from that helper.
        if(tableRunningParam.getBizModelBean().isRelationModelOrExtMultiModel()){
           return RDQureyDataHelper.queryFirst(tableRunningParam, iReadData);
        }else {
            return MDQureyDataHelper.queryFirst(tableRunningParam, iReadData);
        }
    }

    /**
     *  区间查询数据
     * @param tableRunningParam
     * @return
     */
    public static boolean queryArea(TableRunningParam tableRunningParam
            , Map<String, Set<String>> rowDatas, Map<String, Set<String>> colDatas, IReadData iReadData){
        // Uses the same model test as queryFirst. rowDatas and colDatas are passed through
        // untouched to restrict the area.
        if(tableRunningParam.getBizModelBean().isRelationModelOrExtMultiModel()){
            return RDQureyDataHelper.queryArea(tableRunningParam, rowDatas, colDatas, iReadData);
        }else {
            return MDQureyDataHelper.queryArea(tableRunningParam, rowDatas, colDatas, iReadData);
        }
    }

    /**
     * Returns null for a missing field or one without a dimension bean. Otherwise it resolves the
     * selected members through TableMemberHelper using the dimension's model id. The TableRCMember
     * it builds carries the dimension number, name, currency flag and the resolved member numbers.
     */
    public static TableRCMember createTableRowColInfoByDim(TableRowColInfo tableField){
        if(tableField == null){return null;}
        if(tableField.getDimensionBean() == null){return null;}
        IBizModelDim fieldBean = tableField.getBizModelDim();
        TableSelectedItem selectMembers = tableField.getSelectedItem();
        // Only members that TableMemberHelper returns appear in the result, so the list can differ
        // from the raw selection.
        List<MemberBean> memberBeans = TableMemberHelper.getMembers(fieldBean.getModeId(), fieldBean, selectMembers.getMembers());
        List<String> memberNumbers = memberBeans.stream().map(e -> e.getNumber()).collect(Collectors.toList());
        TableRCMember tableRowColInfo = new TableRCMember(fieldBean.getNumber()
                , tableField.getBizModelDim().getNameString()
                , tableField.isCurrency(), memberNumbers);
        return tableRowColInfo;
    }

    /**
     * Returns null unless the field is a metric. No member lookup is done: the selected value list
     * is used directly as the member numbers.
     */
    public static TableRCMember createTableRowColInfoByMetric(TableRowColInfo tableField){
        if(tableField == null){return null;}
        if(!tableField.isMetric()){return null;}
        List<String> memberNumbers = tableField.getSelectedItem().getValList();
        TableRCMember tableRowColInfo = new TableRCMember(tableField.getNumber()
                , tableField.getName()
                , tableField.isCurrency(), memberNumbers);
        return tableRowColInfo;
    }

    /**
     * Maps each decimal-capable measure to TRUE. In the relational or extended branch, only
     * measures that resolve to a NUMBER, LONG, CURRENCY or INTEGER data type get an entry. Any
     * other type, or an unresolved measure, is simply absent rather than FALSE. In the other
     * branch, every measure is marked TRUE.
     */
    public static Map<String, Boolean> getMeasureDecimalFields(TableRunningParam tableRunningParam){
        Map<String, Boolean> fieldMap = new HashMap<>(tableRunningParam.getMeasures().size());
        if(tableRunningParam.getBizModelBean().isRelationModelOrExtMultiModel()){
            for(String measure : tableRunningParam.getMeasures()){
                IBizModelDim measureBean = tableRunningParam.getBizModelBean().getBizModelDim(measure);
                if( measureBean != null
                        && ( measureBean.getDataType() == BizModelErDataTypeEnum.NUMBER
                        || measureBean.getDataType() == BizModelErDataTypeEnum.LONG
                        || measureBean.getDataType() == BizModelErDataTypeEnum.CURRENCY
                        || measureBean.getDataType() == BizModelErDataTypeEnum.INTEGER )) {
                    fieldMap.put(measure, Boolean.TRUE);
                }
            }
        }else {
            for(String measure : tableRunningParam.getMeasures()){
                fieldMap.put(measure, Boolean.TRUE);
            }
        }
        return fieldMap;
    }


    /**
     * Does nothing for a null input, a null running param or an empty session id. Otherwise it
     * closes the query session that initMD or initRD opened by id.
     */
    public static void dispose(TableInput tableInput){
        if(tableInput == null){return;}
        if(tableInput.getRunningParam() != null
                && StringUtils.isNotEmpty(tableInput.getRunningParam().getDataQuerySessionId()) ){
            AnalysisGlobalHelper.emrModelQueryClose(tableInput.getRunningParam().getDataQuerySessionId());
        }
    }


}
