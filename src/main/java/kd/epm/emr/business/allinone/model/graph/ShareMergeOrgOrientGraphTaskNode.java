/*
 * Shadow node for one currency under a main graph node. It holds the execute nodes that convert
 * into that currency, plus a conversion status that is set to 2 on start and 99 on finish.
 */
package kd.epm.emr.business.allinone.model.graph;

import java.io.Serializable;

/**
 * 当前节点点是某个货币体系下的影子节点
 *
 */
public class ShareMergeOrgOrientGraphTaskNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 若为父级节点，与父级节点币种相同的有哪些下级节点引用
     * 若为下级节点，与其币种相同的所有下级节点
     */
    private ExecuteOrgNode[] ref;

    private volatile byte convertStatus=0;//0--唯一，1--CAS等待，2--CAS执行中，99--CAS执行完成
    public void startConvert() {
        this.convertStatus=2;
    }

    public boolean isConverted() {
        return this.convertStatus==99;
    }

    public void convertFinish() {
        this.convertStatus = 99;
    }

    public ExecuteOrgNode[] getRef() {
        return ref;
    }


    /**
     * Each call copies into a new array one slot longer, keeping insertion order; duplicates are
     * not checked.
     */
    public void addRef(ExecuteOrgNode refNode) {
        if (ref==null){
            this.ref=new ExecuteOrgNode[]{refNode};
        }else {
            ExecuteOrgNode[] dest=new ExecuteOrgNode[ref.length+1];
            System.arraycopy(ref, 0, dest, 0, ref.length);
            dest[ref.length]=refNode;
            ref=dest;
        }
    }
}
