/*
 * Configuration for the subTask variant: the id of another task plus a list of parameters, each
 * giving a dimension id, a member id and a map from Long keys to Integer values.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.List;
import java.util.Map;

public class RuleTaskConfigSubTask implements RuleTaskConfig {
    private Long taskId;
    private List<SubTaskParam> subTaskParamList;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<SubTaskParam> getSubTaskParamList() {
        return subTaskParamList;
    }

    public void setSubTaskParamList(List<SubTaskParam> subTaskParamList) {
        this.subTaskParamList = subTaskParamList;
    }


    /**
     * Plain bean with no checks; any field is null after deserialization if it is absent from the
     * JSON.
     */
    public static class SubTaskParam{
        private Long dimId;
        private Long memberId;
        private Map<Long,Integer> mid;

        public Long getDimId() {
            return dimId;
        }

        public void setDimId(Long dimId) {
            this.dimId = dimId;
        }

        public Long getMemberId() {
            return memberId;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId;
        }

        public Map<Long, Integer> getMid() {
            return mid;
        }

        public void setMid(Map<Long, Integer> mid) {
            this.mid = mid;
        }
    }
}
