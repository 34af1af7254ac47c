/*
 * Rebuilds the display order and the level numbers of adjustment data rows. batchResetSeq splits
 * rows by their adjust reference and calls resetSeq once per document. resetSeq first fills
 * showseq through setAdjustDataShowSeq, then sorts the rows and gathers them in a table keyed by
 * groupnum and dseq. It links each node under the node of its parent dseq, and finally lets each
 * group's root rewrite dseq downward. Rows that share both keys become one DseqTreeNode holding
 * data in several currencies.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.model.DseqTreeNode;
import kd.epm.emr.common.adjust.enums.AdjustDataSortRuleEnum;
import kd.epm.emr.common.adjust.util.DynUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整数据序时簿，维度分组编号，层次树的工具类
 */
public class AdjustDataSeqHelper {

    /**
     * 分单据分组重置
     *
     * @param isRestGroupNum 根据分组是否重置groupnum
     */
    public static void batchResetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum) {
        // Grouping by the adjust id keeps each document separate, so showseq and new group numbers
        // restart for every document.
        entries.stream().collect(Collectors.groupingBy(p -> DynUtils.getBaseId(null, p, "adjust")))
                .forEach((adjustId, singleEntries) -> resetSeq(singleEntries, isRestGroupNum, sortRuleEnum));
    }

    public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum) {
        // 设置showseq，后续排序会用
        setAdjustDataShowSeq(entries, sortRuleEnum);
        // Rows of the table are group numbers and columns are dseq values; each cell holds one
        // node per group and level, and the table is only used inside this call.
        Table<String/* groupnum */, String/* dseq*/, DseqTreeNode> groupBy = HashBasedTable.create();
        entries.stream()
                .filter(Objects::nonNull)
                .sorted((p1, p2) -> {
                    // 同一组，根据层次字段排序
                    String g1 = p1.getString("dseq");
                    String g2 = p2.getString("dseq");
                    boolean isG1Empty = StringUtils.isEmpty(g1);
                    boolean isG2Empty = StringUtils.isEmpty(g2);

                    // Sort order: rows with empty dseq come first, then rows whose dseq contains
                    // "-", then all others. Within each class the order is by showseq. For
                    // example, rows with dseq "", "1-2" and "1" sort in that order whatever their
                    // showseq.
                    if (isG1Empty && isG2Empty) {
                        // 都是无位数，按照showseq排序
                        return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                    } else if (isG1Empty) {
                        return -1;
                    } else if (isG2Empty) {
                        return 1;
                    }

                    boolean isG1Contain_ = g1.contains("-");
                    boolean isG2Contain_ = g2.contains("-");
                    if (isG1Contain_ && isG2Contain_) {
                        // 都包含"-"，按照showseq排序
                        return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                    } else if (isG1Contain_) {
                        return -1;
                    } else if (isG2Contain_) {
                        return 1;
                    }

                    // 其余情况按照showseq排序
                    return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                })
                .forEach(entry -> {
                    String currDseq = entry.getString("dseq");
                    String groupnum = entry.getString("groupnum");
                    // A second row with the same groupnum and dseq joins the existing node as data
                    // in another currency instead of forming a new node.
                    DseqTreeNode dseqTreeNode = groupBy.get(groupnum, currDseq);
                    if (dseqTreeNode == null) {
                        dseqTreeNode = new DseqTreeNode(entry);
                        // The node is registered before repairEmptySeqNode runs, so the repair can
                        // find it and add placeholder ancestors. Later rows then attach to those
                        // placeholders instead of falling to the root.
                        groupBy.put(groupnum, currDseq, dseqTreeNode);
                        // 每次是后面的节点，一定是前面的子节点，尝试修复节点
                        repairEmptySeqNode(groupnum, dseqTreeNode, groupBy);
                    } else {
                        // 同一节点的其他币别数据
                        dseqTreeNode.addOtherCurrencyData(entry);
                    }
                });
        // 建立树结构
        int groupNumSize = Integer.toString(groupBy.rowKeySet().size()).length();
        // groupNumSize is the digit count of the number of groups, so that new numbers have a
        // fixed width. With 3 groups the format is "G%01d", giving G1 to G3; with 12 groups it is
        // "G%02d", giving G01 to G12.
        int groupNumIndex = 1;
        for (String groupNum : groupBy.rowKeySet()) {
            // 单据内重新排分组号
            String newGroupNum = String.format("G%0" + groupNumSize + "d", groupNumIndex++);
            // 构造每组的根节点
            DseqTreeNode root = new DseqTreeNode();
            // rowData also holds the placeholder nodes made by repairEmptySeqNode, so a parent
            // that had no row of its own can still take children.
            Map<String, DseqTreeNode> rowData = groupBy.row(groupNum);
            // 其他节点构造树结构
            rowData.forEach((parent, node) -> {
                // When isRestGroupNum is false, the original groupnum is kept and only the tree
                // and dseq are rebuilt.
                if (isRestGroupNum) {
                    node.updateField("groupnum", newGroupNum);
                }
                // 找不到父级的放在根节点下
                rowData.getOrDefault(node.getParentDseq(), root).addChild(node);
            });
            // 从根节点向下更新层次
            root.updateDseq();
        }
        // Clearing drops the table's references to the nodes once their fields have been updated.
        groupBy.clear();
    }


    /**
     * 尝试修复节点层次
     */
    private static void repairEmptySeqNode(String groupnum, DseqTreeNode dseqTreeNode, Table<String, String, DseqTreeNode> groupBy) {
        // Recursion climbs through parent dseq values, creating an empty node for each ancestor
        // missing from the group. It also passes through ancestors that already exist, and stops
        // at a node whose parent dseq is empty.
        if (StringUtils.isNotEmpty(dseqTreeNode.getParentDseq())) {
            DseqTreeNode parentNode = groupBy.get(groupnum, dseqTreeNode.getParentDseq());
            if (parentNode == null) {
                parentNode = new DseqTreeNode(dseqTreeNode.getParentDseq());
                groupBy.put(groupnum, dseqTreeNode.getParentDseq(), parentNode);
            }
            repairEmptySeqNode(groupnum, parentNode, groupBy);
        }
    }

    /**
     * 存在未设置showseq的数据时，按排序规则重新设置showseq
     */
    public static void setAdjustDataShowSeq(Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        // If every non-link row already has a showseq other than 0, the existing numbering is
        // kept. Otherwise all non-link rows are renumbered, not only those with 0.
        if (CollectionUtils.isEmpty(adjustdatas)
                || !adjustdatas.stream().anyMatch(e -> e.getInt("showseq") == 0 && !e.getBoolean("islink"))) {
            return;
        }
        int showseq = 1;
        Table<String, String, Integer> table = HashBasedTable.create();
        // The sort rule decides the order in which numbers are handed out; the numbers start at 1.
        List<DynamicObject> dataList = sortRuleEnum.reSort(adjustdatas);
        for (DynamicObject adjustdata : dataList) {
            // 如果是钻取，则跳过
            if (adjustdata.getBoolean("islink")) {
                continue;
            }
            String currDseq = adjustdata.getString("dseq");
            String groupnum = adjustdata.getString("groupnum");
            // Rows sharing groupnum and dseq get the same number. For example, rows (G1,"1"),
            // (G1,"1") and (G1,"2") get showseq 1, 1 and 2.
            if (table.contains(groupnum, currDseq)) {
                // 有数值，说明是不同币别
                adjustdata.set("showseq", table.get(groupnum, currDseq));
            } else {
                adjustdata.set("showseq", showseq);
                table.put(groupnum, currDseq, showseq++);
            }
        }
    }
}
