// Stand-in for the host platform: execution parameters of a rule run; the common part maps each dimension to the member (id, number) it runs for.
package kd.epm.epbs.business.rules.support;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

public class RuleExecParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class RuleExecCommonParam implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, Pair<Long, String>> params = new LinkedHashMap<>();

        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }

        public Pair<Long, String> get(String dimNumber) {
            return params.get(dimNumber);
        }

        public Pair<Long, String> getDimMemberPair(String dimNumber) {
            return params.get(dimNumber);
        }

        public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            params.put(dimNumber, Pair.onePair(memberId, memberNumber));
        }

        public boolean isEmpty() {
            return params.isEmpty();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            params.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(v == null ? null : v.p2));
            return "{" + sb + "}";
        }
    }
}
