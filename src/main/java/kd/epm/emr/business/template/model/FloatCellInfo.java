/*
 * Resolves which header field and header object a cell of a floating data area belongs to, and how
 * many consecutive header slots form one floating block starting where. The first constructor
 * serves relation list-mode areas, mapping the column to a column header and the row to its header
 * object. The second serves floats and uses QuickFloatBean to pick the header by the cross-axis
 * position and the header object by the float-axis position. For dimension headers it gathers
 * multi-member fixed dimensions into moreFixMemMap and then runs initData, which sets isComplete,
 * isExitBlockFloat, startIndex and counts. The static helpers classify cells and write a new
 * header object back into the shared header list at the cell's offset.
 */
package kd.epm.emr.business.template.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

public class FloatCellInfo implements Serializable {
    private static final long serialVersionUID = 4085714416344814977L;
    // 数据区域配置
    private IDataAreaSetting dataAreaSetting;
    // 表头信息
    private IHeaderInfo headerInfo;
    // 浮动区域
    private IFloatInfo iFloatInfo;
    // 是否是关联字段
    private boolean isRelation;




    /*start 关联字段*/
    // 所属模型信息
    private RelationAreaInfo relationAreaInfo;
    //字段编码
    private String fieldNum;
    /*end 关联字段*/


    /*start 维度字段*/
    // 行列维度浮动信息
    private IRowColDimensionEntry rowColDimEntry;
    // 维度编码
    private String dimNum;

    /*end 维度字段*/

    // 表头对象
    private IHeaderObject headerObject;

    // 表头行
    private int row;
    // 表头列
    private int col;

    // 行或列 offset
    private int offset;


    // 当前的表头的维度数据是否全 是否是完整的block，多维度浮动
    private boolean isComplete;
    //  否浮动设定划分块，多深耕度浮动条件下才有效
    private boolean isExitBlockFloat;

    // 多浮动维度要素 固定值数据
    private Map<String,List<IDimensionMember>> moreFixMemMap;

    // 开始的offset
    private int startIndex;
    // 最多能显示的个数
    private int counts;


    /**
     * headerInfo, fieldNum, dimNum and headerObject are set only in list mode and only when the
     * column falls within the column headers. For example, an area starting at x=2, y=5 with three
     * column headers maps cell (row 7, col 3) to header 1 and header object 2, giving offset 2.
     */
    public FloatCellInfo(int row, int col, IDataAreaSetting dataAreaSetting){
        this.moreFixMemMap = new HashMap<String,List<IDimensionMember>>(16);
        this.isRelation = true;
        this.relationAreaInfo = dataAreaSetting.getRelationAreaInfo();
        this.dataAreaSetting = dataAreaSetting;
        RangeModel rangeModel = new RangeModel(dataAreaSetting.getAreaRange());
        // 列表头：设置字段
        if (dataAreaSetting.isRelationListMode() && col < rangeModel.getX_start() + dataAreaSetting.getColHeaders().size()) {
            this.headerInfo = dataAreaSetting.getColHeaders().get(col - rangeModel.getX_start());
            this.fieldNum = headerInfo.getNumber();
            this.dimNum = headerInfo.getRefDimension();
            this.headerObject = headerInfo.getHeaderObjects().get(row - rangeModel.getY_start());
        }

        this.isComplete = true;
        this.isExitBlockFloat = true;
        // 开始浮动的 OFFSET
        this.startIndex = row;
        this.row = row;
        this.col = col;
        this.offset = row - rangeModel.getY_start();
        this.counts = 1;
    }

    /**
     * For a row float, a cell's row minus the float start selects its header object and its column
     * minus the other-axis start selects the header. For a column float the two are swapped.
     */
    public FloatCellInfo(int row, int col, IDataAreaSetting dataAreaSetting, IFloatInfo floatInfo){
        this.moreFixMemMap = new HashMap<String,List<IDimensionMember>>(16);
        this.iFloatInfo = floatInfo;
        this.dataAreaSetting = dataAreaSetting;
        this.isRelation = false;
        // 浮动对象
        QuickFloatBean quickFloatBean = new QuickFloatBean(dataAreaSetting,floatInfo);
        int offset = 0;
        int otherOffset = 0;
        // Example for a row float with DStart 10 and OtherFStart 3: cell (12,5) gives otherOffset
        // 2 for the header object and offset 2 for the header. The local offset shadows the field,
        // and the field receives otherOffset.
        if (quickFloatBean.isRowFloat()) {
            otherOffset = row - quickFloatBean.getDStart().intValue();
            offset = col - quickFloatBean.getOtherFStart().intValue();
        } else {
            otherOffset = col - quickFloatBean.getDStart().intValue();
            offset = row - quickFloatBean.getOtherFStart().intValue();
        }
        this.headerInfo = quickFloatBean.getHeaderInfos().get(offset);
        // On this early return headerObject, offset, row, col, startIndex and counts keep their
        // defaults of null or 0.
        if(this.headerInfo == null || this.headerInfo.isProperty()) {
            return;
        }

        this.headerObject = headerInfo.getHeaderObjects().get(otherOffset);

        this.offset = otherOffset;
        this.row = row;
        this.col = col;


        // 维度字段
        if (this.headerInfo.isDimension()) {
            this.dimNum = this.headerInfo.getDimNumber();
            this.fieldNum = this.headerInfo.getNumber();
            // Scopes without a row/column dimension entry are skipped. The last scope whose number
            // equals fieldNum supplies rowColDimEntry. A non-floating scope with more than one
            // member is recorded as a multi-depth fixed dimension under its scope number.
            for(IScopeInfo scopeInfo:floatInfo.getPartition().getRowColScopeInfos()){
                IRowColDimensionEntry rowColDimensionEntry = scopeInfo.getRowColDimensionEntry();
                if(rowColDimensionEntry == null){
                    continue;
                }
                if(fieldNum.equals(scopeInfo.getNumber())){
                    this.rowColDimEntry = rowColDimensionEntry;
                }
                List<IDimensionMember> members = rowColDimensionEntry.getMembers();

                if(!scopeInfo.isFloat()
                    && CollectionUtils.isNotEmpty(members)
                    && members.size() > 1){
                    // 固定 且固定值多于一个，多深度浮动维度
                    moreFixMemMap.put(scopeInfo.getNumber(),members);
                }
            }

            // Must run after the loop, because initData reads moreFixMemMap. The relation-field
            // branch skips it, so counts and startIndex stay 0 there.
            initData();
            // 关联字段
        } else if(headerInfo.isRelationField()){
            this.fieldNum = headerInfo.getNumber();
        }
    }
    public IDataAreaSetting getIDataAreaSetting() {
        return dataAreaSetting;
    }

    public IHeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    public IFloatInfo getiFloatInfo() {
        return iFloatInfo;
    }

    public boolean isRelation() {
        return isRelation;
    }

    public RelationAreaInfo getRelationAreaInfo() {
        return relationAreaInfo;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public IRowColDimensionEntry getRowColDimEntry() {
        return rowColDimEntry;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public IHeaderObject getHeaderObject() {
        return headerObject;
    }

    public void setHeaderObject(IHeaderObject headerObject) {
        this.headerObject = headerObject;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isExitBlockFloat() {
        return isExitBlockFloat;
    }

    public Map<String, List<IDimensionMember>> getMoreFixMemMap() {
        return moreFixMemMap;
    }

    /** 多深度浮动，浮动返回有固定值的那个的值个数 */
    public int getMoreFixSize(){
        // Uses the member count of whichever entry the HashMap iterator yields first. It returns 1
        // when there is no multi-member fixed dimension.
        if(hasMoreFixDimMemSetting()){
            Iterator<Map.Entry<String,List<IDimensionMember>>> iterator = getMoreFixMemMap().entrySet().iterator();
            if(iterator.hasNext()){
                return iterator.next().getValue().size();
            }
        }
        return 1;
    }


    /** 多深度浮动、浮动维度有多个固定值 */
    public boolean hasMoreFixDimMemSetting(){
        return MapUtils.isNotEmpty(getMoreFixMemMap());
    }


    /**
     * Reads the offset field, so it relies on the constructor having set offset. It first records
     * every dimension header's value at the current slot. A missing value marks the slot
     * incomplete, and a present value on a multi-fixed dimension marks a block float.
     */
    public final void initData() {
        QuickFloatBean qfb = new QuickFloatBean(getIDataAreaSetting(), getiFloatInfo());
        int startIndex = qfb.isRowFloat() ? getRow() : getCol();
        List<IHeaderInfo> headerInfos = qfb.getHeaderInfos();


        this.startIndex = startIndex;

        Set<String> fixDims = new HashSet<>(16);
        if(hasMoreFixDimMemSetting()){
            // 多深度浮动 && 维有多成员设置
            fixDims = getMoreFixMemMap().keySet();
        }

        boolean isExitNull = false;
        boolean isExitBlock = false;
        Map<String,String> allRowMap = new HashMap<>(16);

        /** 当前offset 点 行列头this */
        if(CollectionUtils.isNotEmpty(headerInfos)){
            for(IHeaderInfo info:headerInfos){
                if(info.isDimension()){
                    IHeaderObject ho = info.getHeaderObjects().get(offset);
                    String number = null;
                    if(ho == null ||  StringUtils.isEmpty(ho.getNumber())){
                        isExitNull = true;
                    }else{
                        number = ho.getNumber();
                        // 设置的维度 浮动区域不完整判断
                        if(fixDims.contains(info.getNumber())){
                            isExitBlock = true;
                        }
                    }
                    allRowMap.put(info.getNumber(),number);
                }
            }
        }
        this.isComplete = !isExitNull;
        // 浮动维度混合判断
        this.isExitBlockFloat = isExitBlock;


        // 有多深度浮动设定 && 当前的表头的维度数据不完整
        if(this.hasMoreFixDimMemSetting() && !this.isComplete && !isFixDim()){
            // 需要多深度浮动 且 他是不完整block
            this.counts = getMoreFixSize();
            if(!isExitBlockFloat)
                return;
            // 深度判断
            boolean isCompleteBlock = true;
            // Each depth i must match across all dimension headers. A fixed dimension must hold
            // its i-th member, and any other dimension must repeat its value from the first slot.
            // For example, with fixed members [E1,E2] and another value A, slots must read E1/A
            // then E2/A; otherwise counts drops to 1.
            for(int i = 0;i< counts; i++){
                if(!isCompleteBlock){
                    break;
                }
                for(IHeaderInfo info:headerInfos){
                    if(info.isDimension()){
                        String dim = info.getNumber();

                        IHeaderObject ho = info.getHeaderObjects().get(offset + i);

                        // 取深度那个维度的start 值
                        List<IDimensionMember> memberList = this.getMoreFixMemMap().get(dim);

                        String curNumber = null;
                        if(ho != null && StringUtils.isNotEmpty(ho.getNumber())){
                            curNumber = ho.getNumber();
                        }
                        String number;
                        if(CollectionUtils.isNotEmpty(memberList)){

                            number = memberList.get(i).getNumber();
                        }else{
                            number = allRowMap.get(dim);
                        }
                        if(!StringUtils.equals(curNumber,number)){
                            isCompleteBlock = false;
                            break;
                        }

                    }
                }
            }
            if(!isCompleteBlock){
                this.counts = 1;
                return;
            }
            // A full block moves startIndex to its last slot; for example, start 12 with counts 3
            // gives 14.
            this.startIndex = startIndex + counts -1;
        }else{
            this.counts = 1;
        }

    }

    public int getStartIndex(){
        return this.startIndex;
    }
    public int getCounts(){
        return this.counts;
    }

    public void setExitBlockFloat(boolean exitBlockFloat) {
        isExitBlockFloat = exitBlockFloat;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public boolean isFixDim(){
        if(!isRelation() && getiFloatInfo() != null){
            // True when this cell's dimension appears as a non-floating scope in the partition;
            // relation cells never count as fixed.
            return getiFloatInfo().getPartition().getRowColScopeInfos().stream().anyMatch(s -> !s.isFloat()&& StringUtils.equals(getDimNum(),s.getNumber()));
        }else{
            return false;
        }
    }

    /**
     * 是否是维度字段
     */
    public static boolean isDimField(FloatCellInfo floatCellInfo){
        // Any non-empty dimNum qualifies, including relation list cells whose header references a
        // dimension.
        return floatCellInfo != null && StringUtils.isNotEmpty(floatCellInfo.getDimNum());
    }

    public static boolean isExtField(FloatCellInfo floatCellInfo){
        // Requires a header and no dimension, and the header must be a relation or metric field.
        return floatCellInfo != null
                && floatCellInfo.getHeaderInfo() != null
                && floatCellInfo.getDimNum() == null
                && (floatCellInfo.getHeaderInfo().isRelationField() || floatCellInfo.getHeaderInfo().isMetricField());
    }

    public static boolean isMetricField(FloatCellInfo floatCellInfo){
        return floatCellInfo != null
                && floatCellInfo.getHeaderInfo() != null
                && floatCellInfo.getHeaderInfo().isMetricField();
    }

    /**
     * 更新单元格数据
     */
    public static void updateExtFieldIHeaderObject(FloatCellInfo floatCellInfo, Object number) {
        // Overwrites the entry at this cell's offset in the header's shared list as well as the
        // cell's own reference. Other cells reading that header therefore see the new object.
        if(floatCellInfo != null && floatCellInfo.getHeaderInfo() != null){
            HeaderObject ho = new HeaderObject(true, number);
            floatCellInfo.getHeaderInfo().getHeaderObjects().set(floatCellInfo.offset,ho);
            floatCellInfo.setHeaderObject(ho);
        }
    }
}
