/*
 * Stores combinations of members across an ordered list of dimensions in compact form. Each
 * dimension keeps a list of its distinct members, and each combination is a list of positions into
 * those lists. Cross dimensions must be set before addCross, since members are matched to
 * dimensions by position. Maps are rebuilt from the positions on every read.
 */
package kd.epm.emr.business.bizstatus.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 成员交叉的模型
 */
public class MemberCrossModel implements IMemberCrossModel {

    // 所有的维度成员
    private List<List<SimpleDimMember>> crossMems = new ArrayList<>();

    // 每次添加的时候，添加的是与crossMems 下标对应的集合，从其中查找，没有则添加
    // 这样就记录了在 crossMems 下对于交叉的存在的下标，如果为空则说明 没有这样一对交叉，需要添加到 crossMems 中
    private List<List<Integer>> crossMembIdxs = new ArrayList<>();

    // 下标:维度 的映射，数量应与 crossMems 的外层集合一致。
    private BiMap<Integer, String> dimindex = HashBiMap.create();

    public MemberCrossModel() {
    }

    public MemberCrossModel(List<String> crossDims) {
        initParam(crossDims);
    }

    /**
     * Appends a dimension and an empty member list for each entry, so positions follow the order
     * of crossDims.
     */
    private void initParam(List<String> crossDims) {
        // 初始化 下标+维度的映射，以及维度成员的一层集合
        for (int i = 0; i < crossDims.size(); i++) {
            dimindex.put(i, crossDims.get(i));
            crossMems.add(new QuickSearchList<>());
        }
    }

    public void setCrossDims(List<String> crossDims) {
        initParam(crossDims);
    }

    public List<String> getCrossDims() {
        return new ArrayList<>(dimindex.values());
    }

    @Override
    public void addCross(List<SimpleDimMember> cross) {
        // Example with dims [A, B]: adding [a1, b1] stores [0, 0]; adding [a2, b1] reuses b1 and
        // stores [1, 0], leaving A with [a1, a2] and B with [b1].
        List<Integer> idxs = new ArrayList<>(cross.size());
        for (int i = 0; i < cross.size(); i++) {
            SimpleDimMember mem = cross.get(i);
            List<SimpleDimMember> curmems = crossMems.get(i);
            int index = curmems.indexOf(mem);
            if (index == -1) {
                index = curmems.size();
                // 向crossMems下添加一个维度+成员结构，并记录。
                curmems.add(mem);
            }
            idxs.add(index);
        }
        crossMembIdxs.add(idxs);
    }

    @Override
    public void iterateCrossDims(Map<String, SimpleDimMember> commonPageMap,
            Consumer<Map<String, SimpleDimMember>> consumer) {
        // The base version ignores commonPageMap; each consumer call gets a freshly built map.
        crossMembIdxs.forEach(midxs -> consumer.accept(buildCrossMembByIndex(midxs)));
    }

    @Override
    public Map<String, SimpleDimMember> get(int index) {
        if (index >= crossMembIdxs.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + crossMembIdxs.size());
        }
        return buildCrossMembByIndex(crossMembIdxs.get(index));
    }

    @Override
    public int size() {
        return crossMembIdxs.size();
    }

    public List<SimpleDimMember> getDimMembers(String dim) {
        return crossMems.get(dimindex.inverse().get(dim));
    }

    /**
     * Builds a new map on each call, so callers may add entries without changing the stored
     * crosses; for the stored [1, 0] above it gives {A: a2, B: b1}.
     */
    private Map<String, SimpleDimMember> buildCrossMembByIndex(List<Integer> midxs) {
        Map<String, SimpleDimMember> map = new HashMap<>(midxs.size());
        for (int i = 0; i < midxs.size(); i++) {
            map.put(dimindex.get(i), crossMems.get(i).get(midxs.get(i)));
        }
        return map;
    }
}
