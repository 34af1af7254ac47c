/*
 * Sums or merges metric values per group while rows are streamed in. beforeRead looks up each
 * metric field's data type in the business model. readRow builds a key from the row's group values
 * plus the metric field name, then folds the cell into membersMap, which getResult returns as is.
 * Numeric values of matching type are added together, a datetime value survives only while every
 * row agrees, and any other value replaces what was stored. beforeRead must run before readRow,
 * since it sets the groups, field indexes and metric types the reads depend on.
 */
package kd.epm.emr.business.adanalytics.spreadv2.read;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class AreaReadDataImp  implements IReadData {
    //维度在数据中的下标
    private Map<String, Integer>  fieldIndexMap=new LinkedHashMap(1);
    //维度
    private List<String> groups=new ArrayList(1);
    private List<MetricField>    metricFields  =new ArrayList(1);
    /**
     * Keyed by the group values followed by one metric field name, so each metric of a row gets
     * its own entry.
     */
    private Map<MemberGroupKey,Object> membersMap=new HashMap(1);
    private TableRunningParam tableRunningParam;
    public AreaReadDataImp(TableRunningParam tableRunningParam){
        this.tableRunningParam=tableRunningParam;
    }
    @Override
    public void beforeRead(Map<String, Integer> fieldIndexMap, List<String> groups, List<String> metricFields,int totalRowSize) {
        this.fieldIndexMap=fieldIndexMap;
        this.groups=groups;
        this.membersMap=new HashMap<>(this.metricFields.size()*totalRowSize);
        List<MetricField> metricFieldList = new ArrayList<>(metricFields.size());
        for(String field:metricFields){
            MetricField metricField=null;
            // A field with no matching business-model dimension is treated as STRING. It is then
            // never converted as a date and falls into the overwrite branch of readRow.
            IBizModelDim metricFieldDim =tableRunningParam.getBizModelBean().getBizModelDim(field);
            if(metricFieldDim==null){
                metricField=new MetricField(field,BizModelErDataTypeEnum.STRING);
            }else{
                metricField=new MetricField(field,metricFieldDim.getDataType());
            }
            metricFieldList.add(metricField);
        }
        this.metricFields=metricFieldList;
    }

    @Override
    public void readRow(Row row) throws ParseException {
        List<Object> valList=new ArrayList(groups.size()+1);
        // Group values are read by position from the first groups.size() columns, not through
        // fieldIndexMap. A null cell becomes "" so it still forms part of the key.
        for(int i=0;i<groups.size();i++){
            String val = readRowCellString(row, i);
            valList.add(val);
        }
        for (MetricField metricField : metricFields) {
            Integer index = fieldIndexMap.get(metricField.getField());
            List<Object> realkeys =new ArrayList<>(valList);
            realkeys.add(metricField.getField());
            Object val=readRowCell(row,index,metricField.getDataType());
            MemberGroupKey groupKey = MemberGroupKey.create(realkeys);
            Object sourceVal=membersMap.get(groupKey);
            // Null cells are skipped, leaving any earlier value for the key untouched.
            if (val!=null){
                if(metricField.getDataType()==BizModelErDataTypeEnum.DATETIME){
                    // A datetime value is kept only while all rows agree. Once two differ the key
                    // holds "", and since "" never equals a later value it stays "".
                    if(sourceVal==null || sourceVal.equals(val)){
                        membersMap.put(groupKey,val);
                    }else{
                        membersMap.put(groupKey,"");
                    }
                }else{
                    // Example: two rows with group "A" and amounts 5 and 3 as BigDecimal give key
                    // [A, amt] the value 8. Mixed types, such as a Long after a BigDecimal, are
                    // not added; the newer value simply replaces the old one.
                    if(sourceVal instanceof BigDecimal && val instanceof  BigDecimal){
                        val=((BigDecimal)val).add((BigDecimal) sourceVal);
                    }else if(sourceVal instanceof Long && val instanceof  Long) {
                        val=(Long)val + (Long) sourceVal;
                    }else if(sourceVal instanceof Integer && val instanceof  Integer) {
                        val=(int)val + (int)sourceVal;
                    }
                    membersMap.put(groupKey,val);
                }
            }
        }

    }
    public Map<MemberGroupKey,Object> getResult(){
        return membersMap;
    }
    public  class MetricField{
        private String field;
        private BizModelErDataTypeEnum dataType;

        public MetricField(String field, BizModelErDataTypeEnum dataType) {
            this.field = field;
            this.dataType = dataType;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public BizModelErDataTypeEnum getDataType() {
            return dataType;
        }

        public void setDataType(BizModelErDataTypeEnum dataType) {
            this.dataType = dataType;
        }
    }

}
