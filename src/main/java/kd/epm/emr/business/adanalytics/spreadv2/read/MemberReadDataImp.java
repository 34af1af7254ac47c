/*
 * Collects the distinct string values found in each requested field's column across all rows.
 * beforeRead maps every requested field with a non-negative column index to an empty set. readRow
 * adds each row's cell string to those sets, and getResult re-keys the sets by field name in the
 * requested order.
 */
package kd.epm.emr.business.adanalytics.spreadv2.read;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

public class MemberReadDataImp implements IReadData {
    private List<String> needMemberFields=new ArrayList(1);
    /**
     * Keyed by column index, so two requested fields that share a column share one set.
     */
    private Map<Integer,Set<String>> rowIndexMap=new LinkedHashMap(1);
    private Map<String, Integer>  fieldIndexMap=new LinkedHashMap(1);

    public MemberReadDataImp(List<String> needMemberFields) {
        this.needMemberFields = needMemberFields;
    }

    @Override
    public void beforeRead(Map<String, Integer> fieldIndexMap, List<String> groups, List<String> metricFields,int totalRowSize) {
        this.fieldIndexMap=fieldIndexMap;
        Map<Integer,Set<String>> rowIndexMap=new LinkedHashMap(needMemberFields.size());
        for (int i = 0; i <needMemberFields.size() ; i++) {
            String needMemberField = needMemberFields.get(i);
            int index = fieldIndexMap.get(needMemberField);
            // A negative index leaves the field without a set, so readRow ignores it and getResult
            // omits it.
            if(index>=0){
                rowIndexMap.put(index,new HashSet(totalRowSize));
            }
            this.rowIndexMap=rowIndexMap;
        }
    }

    @Override
    public void readRow(Row row) throws ParseException {
        for(Map.Entry<Integer,Set<String>> entry : rowIndexMap.entrySet()){
             int index = entry.getKey();
             Set<String> members=entry.getValue();
             // Null cells are added as "", so an empty value can appear among the members.
             String val=readRowCellString(row,index);
             members.add(val);
        }
    }


    public Map<String,Set<String>> getResult(){
        Map<String,Set<String>> membersMap=new LinkedHashMap(1);
        for (int i = 0; i <needMemberFields.size() ; i++) {
            String needMemberField = needMemberFields.get(i);
            int index = fieldIndexMap.get(needMemberField);
            if(index>=0){
                Set<String> members = rowIndexMap.get(index);
                // A field with a valid index but no set still gets an empty set, so callers need
                // not check for null.
                membersMap.put(needMemberField,members==null? new HashSet(1):members);
            }
        }
        return  membersMap;
    }
}
