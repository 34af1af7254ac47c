/*
 * Extends the cross model with fixed dimensions that hold one member each, and merges them into
 * every cross map it produces.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 固定的交叉维度成员模型
 */
public class FixMemCrossModel extends MemberCrossModel {

    /**
     * Dimension number to its single fixed member; a second add for the same dimension replaces
     * the first.
     */
    Map<String, SimpleDimMember> fixDims = new HashMap<>();

    public FixMemCrossModel(List<String> crossDims) {
        super(crossDims);
    }

    public FixMemCrossModel() {
        super();
    }

    public void addFixDimension(String dim, SimpleDimMember member) {
        fixDims.put(dim, member);
    }

    public Map<String, SimpleDimMember> getFixDims() {
        return new HashMap<>(fixDims);
    }

    @Override
    public void iterateCrossDims(Map<String, SimpleDimMember> commonPageMap,
            Consumer<Map<String, SimpleDimMember>> consumer) {
        // Later putAll calls win, so for a shared key a fixed member overrides the common page
        // one, which in turn overrides the cross member.
        super.iterateCrossDims(commonPageMap, (m) -> {
            m.putAll(commonPageMap);
            m.putAll(fixDims);
            consumer.accept(m);
        });
    }

    @Override
    public Map<String, SimpleDimMember> get(int index) {
        Map<String, SimpleDimMember> map = super.get(index);
        map.putAll(fixDims);
        return map;
    }

    @Override
    public List<SimpleDimMember> getDimMembers(String dim) {
        // A fixed dimension is reported as one member even if it is also a cross dimension.
        if (fixDims.containsKey(dim)) {
            return Collections.singletonList(fixDims.get(dim));
        }
        return super.getDimMembers(dim);
    }
}
