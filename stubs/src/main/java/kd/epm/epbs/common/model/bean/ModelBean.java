// Stand-in for the host platform: a model (row of epbs_model).
package kd.epm.epbs.common.model.bean;

public class ModelBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private String showNumber;
    private String srcAppNum;
    private String dataSource;

    public String getShowNumber() {
        return showNumber == null ? number : showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }
}
