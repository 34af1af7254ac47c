package kd.epm.emr.business.bizstatus.model;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 成员交叉的模型
 */
public interface IMemberCrossModel {

    // 添加交叉
    void addCross(List<SimpleDimMember> cross);

    // 遍历交叉
    void iterateCrossDims(Map<String, SimpleDimMember> commonPageMap,
            Consumer<Map<String, SimpleDimMember>> consumer);

    // 获取指定下标的交叉
    Map<String, SimpleDimMember> get(int index);

    // 交叉成员数
    int size();
}
