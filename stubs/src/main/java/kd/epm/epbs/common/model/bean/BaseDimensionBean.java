// Stand-in for the host platform: common part of dimension beans (with the dimension order).
package kd.epm.epbs.common.model.bean;

public class BaseDimensionBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private Integer dseq;

    public Integer getDseq() {
        return dseq;
    }

    public void setDseq(Integer dseq) {
        this.dseq = dseq;
    }
}
