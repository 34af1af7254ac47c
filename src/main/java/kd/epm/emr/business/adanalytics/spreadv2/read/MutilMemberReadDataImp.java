/*
 * Collects the distinct combinations of row-header members and column-header members seen in the
 * data. beforeRead splits the run parameter's row and column dimensions into non-metric fields
 * with their column indexes, and records on which side and at which position the metric dimension
 * sits. readRow adds one key per row to each side's map. On the metric side it adds one key per
 * metric with a non-empty value, with the metric field name inserted at the metric's position.
 * getResult turns both key sets into string lists whose width includes the metric slot on its
 * side.
 */
package kd.epm.emr.business.adanalytics.spreadv2.read;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableFirstDataResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.report.cache.MemberGroupKey;

public class MutilMemberReadDataImp implements IReadData {
    private TableRunningParam runningParam;
    private Map<MemberGroupKey,Object> rowMembersMap=new HashMap(1);
    private Map<MemberGroupKey,Object> colMembersMap=new HashMap(1);
    private List<FieldVo> rowFields=new ArrayList(1);
    private List<FieldVo> colFields=new ArrayList(1);
    private List<FieldVo> metricFields=new ArrayList(1);
    /**
     * Set by getRowOrColFieldVos; if neither side has a metric dimension it keeps its previous
     * value, true at first.
     */
    private boolean metricFieldInCol=true;
    /**
     * The metric's position among all dimensions of its side, counting itself, so inserting the
     * metric name there puts it back in its place between the other members.
     */
    private int metricFieldIndex=0;


    public MutilMemberReadDataImp(TableRunningParam runningParam) {
        this.runningParam = runningParam;
    }

    @Override
    public void beforeRead(Map<String, Integer> fieldIndexMap, List<String> groups, List<String> metricFields,int totalRowSize) {
        this.rowMembersMap=new HashMap(totalRowSize);
        this.rowFields=getRowOrColFieldVos(runningParam,true,fieldIndexMap);
        this.colMembersMap=new HashMap(totalRowSize);
        this.colFields=getRowOrColFieldVos(runningParam,false,fieldIndexMap);
        List<FieldVo> metricFieldVos=new ArrayList(metricFields.size());
        for(String metricField:metricFields){
            metricFieldVos.add(new FieldVo(metricField,fieldIndexMap.get(metricField)));
        }
        this.metricFields=metricFieldVos;
    }

    protected List<FieldVo> getRowOrColFieldVos(TableRunningParam tableRunningParam,boolean isRow,Map<String, Integer> fieldIndexMap){
        Map<String, TableRowColInfo> fieldMap;
        fieldMap = tableRunningParam.getRowOrColDims(isRow);
        List<FieldVo> fieldVos = new ArrayList<>(fieldMap.size());
        int index=0;
        for (Map.Entry<String, TableRowColInfo> entry : fieldMap.entrySet()) {
            String fieldNumber = entry.getKey();
            TableRowColInfo tableRowColInfo = entry.getValue();
            if (!tableRowColInfo.isMetric()) {
                fieldVos.add(new FieldVo(fieldNumber, fieldIndexMap.get(fieldNumber)));
            }else{
                // beforeRead handles the row side first and the column side second, so if both
                // held a metric dimension the column values remain.
                metricFieldInCol=! isRow;
                metricFieldIndex=index;
            }
            index++;
        }
        return fieldVos;
    }


    @Override
    public void readRow(Row row) throws ParseException {
        setDataToMembersMap(rowMembersMap,row,rowFields,true);
        setDataToMembersMap(colMembersMap,row,colFields,false);
    }
    protected  void setDataToMembersMap(Map<MemberGroupKey,Object> membersMap,Row row,List<FieldVo> fieldVos,boolean isRow) throws ParseException {
        List<Object> rowMembers =new ArrayList(fieldVos.size());
        for (FieldVo field : fieldVos) {
          rowMembers.add(this.readRowCellString(row,field.getIndex()));
        }
        // True when this side does not hold the metric, so the key is just its members. For
        // example, the row side gives true when metrics are in the column.
        if(isRow==metricFieldInCol){
            membersMap.put(MemberGroupKey.create(rowMembers),Boolean.TRUE);
        }else{
            // Example: column dims [Period, Metric, Version], metricFieldIndex 1, and a row with
            // Period P1, Version V1, amt "5" and qty "" yield only the column key [P1, amt, V1].
            // Rows whose metric cells are all empty add nothing on this side.
            if(metricFields.size()==1){
                FieldVo metricFieldVo=metricFields.get(0);
                String metricFieldValue = readRowCellString(row, metricFieldVo.getIndex());
                if(!StringUtils.isEmpty(metricFieldValue)) {
                    // With one metric the member list is changed in place. With several, each
                    // metric gets its own copy so the names do not pile up in one key.
                    rowMembers.add(metricFieldIndex,metricFieldVo.getFileld());
                    membersMap.put(MemberGroupKey.create(rowMembers),Boolean.TRUE);
                }
            }else{
                for(FieldVo metricFieldVo:metricFields) {
                    String metricFieldValue = readRowCellString(row, metricFieldVo.getIndex());
                    if(!StringUtils.isEmpty(metricFieldValue)) {
                        List<Object> newRowMembers=new ArrayList<>(rowMembers);
                        newRowMembers.add(metricFieldIndex,metricFieldVo.getFileld());
                        membersMap.put(MemberGroupKey.create(newRowMembers),Boolean.TRUE);
                    }
                }
            }
        }
    }
    /**
     * Each key becomes a list of size strings, with null members as "". The lists follow the hash
     * map's iteration order, not the order the rows were read.
     */
    protected List<List<String>> convertToListAndClearMap(Map<MemberGroupKey,Object> rowMembersMap,int size){
        List<List<String>> list=new ArrayList(rowMembersMap.size());
        for (Map.Entry<MemberGroupKey,Object> entry : rowMembersMap.entrySet()) {
            List<String> row=new ArrayList(size);
            for (int i = 0; i< size; i++) {
                 Object member=entry.getKey().getValue(i);
                 row.add(member==null?"":member.toString());
            }
            list.add(row);
        }
        return list;
    }

    /**
     * The side holding the metric is one wider than its non-metric fields, to make room for the
     * inserted metric name.
     */
    public TableFirstDataResult getResult(){
        return new TableFirstDataResult(
                convertToListAndClearMap(rowMembersMap,(rowFields.size()+(metricFieldInCol?0:1))),
                convertToListAndClearMap(colMembersMap,(colFields.size()+(metricFieldInCol?1:0))));
    }

    protected class FieldVo{
         private String fileld;
         private int index=0;
        public FieldVo(String fileld,int index){
            this.fileld=fileld;
            this.index=index;
        }

        public String getFileld() {
            return fileld;
        }

        public int getIndex() {
            return index;
        }
    }
}
