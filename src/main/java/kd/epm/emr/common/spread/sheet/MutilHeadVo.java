/*
 * A plain serializable bean for one dimension member in a header. Every field has only a getter
 * and a setter, and no method holds logic. Its getMsv is what IHeadVo callers read, and
 * RelationHeadVo falls back to it when it wraps a member. Fields start at zero, false or null,
 * except cellFlag and exprandCount.
 */
package kd.epm.emr.common.spread.sheet;

/** A dimension member shown in a header, with its display and expand state. */
public class MutilHeadVo implements IHeadVo {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until set, like viewId.
     */
    private Long id;
    private String number;
    private String name;
    private String simpleName;
    /**
     * Starts empty rather than null, so getCellFlag returns a non-null value until a null is set;
     * parentCellFlag starts null.
     */
    private String cellFlag = "";
    private String parentCellFlag;
    private String parentNum;
    private String oriNum;
    /**
     * A primitive starting at 0, like status and ti.
     */
    private int level;
    private Long viewId;
    private boolean isleaf;
    private String showType;
    private int status;
    private String msv;
    private int ti;
    /**
     * A boxed field that starts at 0, but the setter accepts null; unboxing a null result would
     * throw NullPointerException.
     */
    private Integer exprandCount = 0;
    /**
     * A primitive, so it starts at 0 and can never be null.
     */
    private int openCount;

    public MutilHeadVo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getCellFlag() {
        return cellFlag;
    }

    public void setCellFlag(String cellFlag) {
        this.cellFlag = cellFlag;
    }

    public String getParentCellFlag() {
        return parentCellFlag;
    }

    public void setParentCellFlag(String parentCellFlag) {
        this.parentCellFlag = parentCellFlag;
    }

    public String getParentNum() {
        return parentNum;
    }

    public void setParentNum(String parentNum) {
        this.parentNum = parentNum;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Implements IHeadVo and returns null until setMsv is called.
     */
    public String getMsv() {
        return msv;
    }

    public void setMsv(String msv) {
        this.msv = msv;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    public Integer getExprandCount() {
        return exprandCount;
    }

    public void setExprandCount(Integer exprandCount) {
        this.exprandCount = exprandCount;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }
}
