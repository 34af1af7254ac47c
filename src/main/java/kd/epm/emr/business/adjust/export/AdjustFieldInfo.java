/*
 * Describes one column of the adjust entry sheet and links a stored field sign to the sheet column
 * sign, title, remark, dimension and two flags. The required flag changes the remark text and, in
 * the import context, adds a star to the column title. The head flag decides whether the column
 * sign carries the adjustdata. prefix.
 */
package kd.epm.emr.business.adjust.export;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.StringUtils;

public class AdjustFieldInfo implements Serializable {

    private static final long serialVersionUID = 142507197772120249L;

    private String columnSign;

    private String dbFieldSign;

    private String columnName;

    private String columnRemark;

    private DimensionBean dimension;

    private boolean isRequired;

    private boolean isHead;

    public AdjustFieldInfo(String dbFieldSign, String columnName, String columnRemark, DimensionBean dimension, boolean isRequired, boolean isHead) {
        this.dbFieldSign = dbFieldSign;
        // Head fields use the stored sign unchanged, while entry fields are prefixed, so amount
        // becomes adjustdata.amount. The column sign is fixed here, so later calls to setHead or
        // setDbFieldSign do not change it.
        this.columnSign = isHead ? dbFieldSign : "adjustdata." + dbFieldSign;
        this.columnName = columnName;
        this.columnRemark = columnRemark;
        this.dimension = dimension;
        this.isRequired = isRequired;
        this.isHead = isHead;
    }

    public String getColumnSign() {
        return columnSign;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnRemark() {
        // Required fields with an empty remark return only the localized required text, and those
        // with a remark get that text followed by the remark. Non-required fields return the
        // stored remark as is, which may be null.
        if (isRequired) {
            if (StringUtils.isEmpty(columnRemark)) {
                return ResManager.loadKDString("必填项。", "AdjustFieldInfo_1", "epm-emr-business", new Object[0]);
            }
            return ResManager.loadKDString("必填项，%s", "AdjustFieldInfo_2", "epm-emr-business", new Object[]{columnRemark});
        }
        return columnRemark;
    }

    public void setColumnRemark(String columnRemark) {
        this.columnRemark = columnRemark;
    }

    public DimensionBean getDimension() {
        return dimension;
    }

    public void setDimension(DimensionBean dimension) {
        this.dimension = dimension;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public boolean isHead() {
        return isHead;
    }

    public void setHead(boolean head) {
        isHead = head;
    }

    public String getDbFieldSign() {
        return dbFieldSign;
    }

    public void setDbFieldSign(String dbFieldSign) {
        this.dbFieldSign = dbFieldSign;
    }
}
