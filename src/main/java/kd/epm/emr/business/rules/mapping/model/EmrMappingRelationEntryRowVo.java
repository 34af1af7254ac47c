/*
 * Holds one mapping row as a pair of origin and target entry lists, and derives a key from the
 * origin side only. Rows are serializable and are parsed from JSON when an export task receives
 * selected rows.
 */
package kd.epm.emr.business.rules.mapping.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.emr.common.util.TypeUtils;

public class EmrMappingRelationEntryRowVo implements Serializable {


    private static final long serialVersionUID = -3613978111873957369L;


    /**
     * Origin and target lists are stored and returned as given, with no copying.
     */
    private List<EmrMappingRelationEntryVo> originEntryVoList;

    private List<EmrMappingRelationEntryVo> targetEntryVoList;

    public EmrMappingRelationEntryRowVo() {
    }

    public EmrMappingRelationEntryRowVo(List<EmrMappingRelationEntryVo> originEntryVoList, List<EmrMappingRelationEntryVo> targetEntryVoList) {
        this.originEntryVoList = originEntryVoList;
        this.targetEntryVoList = targetEntryVoList;
    }

    public List<EmrMappingRelationEntryVo> getOriginEntryVoList() {
        return originEntryVoList;
    }

    public void setOriginEntryVoList(List<EmrMappingRelationEntryVo> originEntryVoList) {
        this.originEntryVoList = originEntryVoList;
    }

    public List<EmrMappingRelationEntryVo> getTargetEntryVoList() {
        return targetEntryVoList;
    }

    public void setTargetEntryVoList(List<EmrMappingRelationEntryVo> targetEntryVoList) {
        this.targetEntryVoList = targetEntryVoList;
    }

    /**
     * @return 源头组合数据唯一键
     */
    public String originUniqueKey(){
        // Joins each origin entry's member number, or its value when the member number is blank,
        // with "_". Example: members "A" and "B" give "A_B". Two rows with the same origin but
        // different targets get the same key.
        return String.join("_",toCompareKeys(originEntryVoList));
    }

    private List<String> toCompareKeys(List<EmrMappingRelationEntryVo> entryVoList){
        // A null list gives an empty key instead of failing.
        if(entryVoList == null){
            return new ArrayList<>();
        }
        return entryVoList.stream().map(vo -> TypeUtils.convert2String(vo.getMemberOrValue())).collect(Collectors.toList());
    }

}
