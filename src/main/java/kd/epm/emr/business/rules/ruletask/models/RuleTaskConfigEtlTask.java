/*
 * Configuration for the etlTask variant: the id of an ETL task and a list of parameters, each
 * pairing a string number with a value; both fields are plain and may be null.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.List;

public class RuleTaskConfigEtlTask implements RuleTaskConfig {
    private Long etlTaskId;
    private List<EtlTaskParam> etlTaskParamList;

    public Long getEtlTaskId() {
        return etlTaskId;
    }

    public void setEtlTaskId(Long etlTaskId) {
        this.etlTaskId = etlTaskId;
    }

    public List<EtlTaskParam> getEtlTaskParamList() {
        return etlTaskParamList;
    }

    public void setEtlTaskParamList(List<EtlTaskParam> etlTaskParamList) {
        this.etlTaskParamList = etlTaskParamList;
    }



    /**
     * value is declared Object, so after Jackson reads it, it holds whatever JSON type was given,
     * such as a string, number, list or map.
     */
    public static class EtlTaskParam{
        private String number;
        private Object value;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
