/*
 * Describes how one target-model field gets its value from a source row. It either reads the
 * column named by the enum's alias followed by the source field name, or calls a supplied function
 * with the row and a set of field names. The constructor used picks the mode. When a function is
 * present, both getMappingFieldValue overloads call it instead of reading a column. toPair exposes
 * the enum and the source field name together as one pair.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.Row;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.epbs.common.util.Pair;

/**
 * 模型显示字段的和来源的映射字段
 * 通过ShareRuleModelMappingEnum + number的匹配单据体或者单据头
 *      如果不是常量，目前等效于 mappingFieldNumber
 */
public class ShareTargetModelMappingField {
    //目标表字段名
    private final String number;
    //来源表字段名
    private String mappingFieldNumber;
    //来源表字段类型
    private ShareRuleModelMappingEnum shareRuleModelMappingEnum;
    //来源字段函数
    private BiFunction<Row,Set<String>, String> mappingFieldFunction;

    /**
     * Column mode: values are later read from column alias + mappingFieldNumber, so alias "a_" and
     * field "amount" read column "a_amount".
     */
    public ShareTargetModelMappingField(String number,
                                        String mappingFieldNumber,
                                        ShareRuleModelMappingEnum shareRuleModelMappingEnum){
        this.number = number;
        this.mappingFieldNumber = mappingFieldNumber;
        this.shareRuleModelMappingEnum = shareRuleModelMappingEnum;
    }

    /**
     * Function mode: mappingFieldNumber and the enum stay null here, so getMappingFieldNumber and
     * getShareModelMappingEnum return null for such an instance.
     */
    public ShareTargetModelMappingField(String number,
                                        BiFunction<Row,Set<String>, String> mappingFieldFunction){
        this.number = number;
        this.mappingFieldFunction = mappingFieldFunction;
    }


    public String getNumber() {
        return number;
    }

    public String getMappingFieldNumber() {
        return mappingFieldNumber;
    }

    /**
     * Behaves like the two-argument form with an empty field set, so a function receives no field
     * names.
     */
    public Object getMappingFieldValue(Row row) {
        if (mappingFieldFunction != null) {
            return mappingFieldFunction.apply(row, Collections.emptySet());
        }
        return row.get(shareRuleModelMappingEnum.getAlias() + mappingFieldNumber);
    }

    /**
     * amortizeFields reaches only the function; the column lookup ignores it.
     */
    public Object getMappingFieldValue(Row row, Set<String> amortizeFields) {
        if (mappingFieldFunction != null) {
            return mappingFieldFunction.apply(row, amortizeFields);
        }
        return row.get(shareRuleModelMappingEnum.getAlias() + mappingFieldNumber);
    }

    public ShareRuleModelMappingEnum getShareModelMappingEnum() {
        return shareRuleModelMappingEnum;
    }

    public Pair<ShareRuleModelMappingEnum, String> toPair(){
        return Pair.onePair(shareRuleModelMappingEnum,mappingFieldNumber);
    }
}
