/*
 * Tracks one organisation node in a merge task graph: its child nodes, a level used to order
 * nodes, a status for its own calculation, and shadow nodes keyed by currency id. Each shadow node
 * gathers the execute nodes that convert into that currency. A scheduler can mark the node started
 * and finished, and can check readiness in two ways. isFinishWithChilds asks each child whether
 * its shadow node for this node's default currency is converted. isFinish checks every shadow node
 * of this node.
 */
package kd.epm.emr.business.allinone.model.graph;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 当前节点点是主对象，即数据多币种的锚点
 *
 */
public class MergeOrgOrientGraphTaskNode implements Comparable<MergeOrgOrientGraphTaskNode>{
    private final String number;
    private final Long defaultCurrency;

    /**
     * start() sets 2 and calFinish() sets 99, and isStarted treats any non-zero value as started;
     * setCalStatus can write any other value directly.
     */
    private volatile byte calStatus=0;//0--唯一，1--CAS等待，2--CAS执行中，99--CAS执行完成
    /**
     * Created lazily by addRef, so it stays null for a node that never receives a reference;
     * callers of getRef must allow null.
     */
    private Map<Long, ShareMergeOrgOrientGraphTaskNode> ref;
    private Set<MergeOrgOrientGraphTaskNode> children;
    //**拓扑排序

    private int level=1;

    public MergeOrgOrientGraphTaskNode(String number, Long defaultCurrency) {
        this.number = number;
        this.defaultCurrency=defaultCurrency;
    }

    public void setChildren(Set<MergeOrgOrientGraphTaskNode> children) {
        this.children = children;
    }

    public Set<MergeOrgOrientGraphTaskNode> getChildren() {
        return children;
    }

    /**
     * Keeps the largest level offered so far, so levels 3 then 2 leave 3; the level never
     * decreases.
     */
    public void setLevel(int level) {
        if (this.level<level){
            this.level = level;
        }
    }


    public void setCalStatus(byte calStatus) {
        this.calStatus = calStatus;
    }

    public void addRef(ExecuteOrgNode refNode){
        if (ref==null){
            ref=new HashMap<>(2);
        }
        // Groups the reference by the default currency of the referenced member's parent, or of
        // the member itself when it has no parent; the first reference for a currency creates its
        // shadow node.
        MemberBean key = refNode.getMemberBean().getParent();
        MemberBean parent = key == null ? refNode.getMemberBean() : key;
        ref.computeIfAbsent(parent.getBaseMemberBean().getDefcurrency(), p-> new ShareMergeOrgOrientGraphTaskNode() ).addRef(refNode);
    }

    /**
     * 检查当前主体的中间结果是否计算完成
     */
    public boolean isFinishWithChilds() {
        boolean result=true;
        if (CollectionUtils.isNotEmpty(children)){
            for (MergeOrgOrientGraphTaskNode child : children) {
                // A child with no shadow node for this node's default currency counts as
                // converted, so an empty or null children set also yields true.
                if (!child.isConverted(defaultCurrency)){
                    result=false;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isCalFinish() {
        return calStatus==99;
    }

    public void calFinish() {
        this.calStatus=99;
    }

    /**
     * 检查当前主体的中间结果是否转换完成，在有影子节点的前提下才使用
     */
    public boolean isConverted(Long defaultCurrency) {
        boolean result=true;
        if (ref!=null){
            // A currency with no shadow node here is treated as converted, as is a node with no
            // references at all.
            ShareMergeOrgOrientGraphTaskNode shareMergeOrgOrientGraphTaskNode = ref.get(defaultCurrency);
            if (shareMergeOrgOrientGraphTaskNode!=null){
                result=shareMergeOrgOrientGraphTaskNode.isConverted();
            }
        }
        return result;
    }

    /**
     * 检查关联的影子节点是否转换完成
     */
    public boolean isFinish() {
        boolean result=true;
        if (ref!=null){
            for (ShareMergeOrgOrientGraphTaskNode shareNode : ref.values()) {
                if (!shareNode.isConverted()){
                    result=false;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isStarted() {
        return calStatus!=0;
    }

    public void start() {
        this.calStatus=2;
    }

    public String getNumber() {
        return number;
    }

    public Map<Long, ShareMergeOrgOrientGraphTaskNode> getRef() {
        return ref;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return this.number+"->"+this.level;
    }

    @Override
    public int compareTo(@NotNull MergeOrgOrientGraphTaskNode o) {
        // Orders by level descending: this at level 2 against o at level 3 returns 1, so higher
        // levels sort first, and equal levels compare as 0.
        int newLevel = o.getLevel();
        if (newLevel > this.level) {
            return 1;
        } else if (newLevel == this.level) {
            return 0;
        } else {
            return -1;
        }
    }
}
