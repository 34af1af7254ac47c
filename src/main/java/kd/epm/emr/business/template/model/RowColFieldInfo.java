/*
 * Describes one row or column field by code, name and type, with a checkbox flag and an optional
 * display code. Its sign is the lowercase key fieldNum!type!isCheckBox. The static buildInfoSign
 * builds it, so other code can form the same key without an instance, and getSign caches it on
 * first call.
 */
package kd.epm.emr.business.template.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Locale;

import kd.epm.epbs.common.util.ISupportGZip;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 行列属性信息
 */
public class RowColFieldInfo implements Serializable, ISupportGZip {

    private static final long serialVersionUID = 7464358309519331453L;
    private String fieldNum;
    private String fieldName;
    private String sign;
    private static final String SEPARATOR_SIGN = "!";
    private String type;
    /**
     * Part of the sign, so it must be set before the first getSign call or the cached sign keeps
     * the old value.
     */
    private boolean isCheckBox = false;

    /**
     * 显示编码，未设置时取属性编码
     */
    private String showNum;

    public RowColFieldInfo(String fieldNum, String fieldName, String type) {
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSign() {
        if (StringUtils.isEmpty(sign)) {
            sign = buildSign();
        }
        return sign;
    }

    public String getType() {
        return type;
    }

    public boolean isCheckBox() {
        return isCheckBox;
    }

    public void setCheckBox(boolean checkBox) {
        isCheckBox = checkBox;
    }

    private String buildSign() {
        return buildInfoSign(fieldNum, type, isCheckBox);
    }

    /**
     * Falls back to fieldNum and stores it; setShowNum(null) makes the next call fall back again.
     */
    public String getShowNum() {
        if (showNum == null) {
            showNum = fieldNum;
        }
        return showNum;
    }

    public void setShowNum(String showNum) {
        this.showNum = showNum;
    }

    /**
     * Null parts are concatenated as the text null. Example: Amount, Metric, false give
     * amount!metric!false.
     */
    public static String buildInfoSign(String fieldNum, String type, boolean isCheckBox) {
        return (fieldNum + SEPARATOR_SIGN + type + SEPARATOR_SIGN + isCheckBox).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Copies only code, name and type, so showNum and the cached sign are not carried over; the
     * copy's sign is then built fresh, for example amount!metric!true.
     */
    public RowColFieldInfo copyCheckBox() {
        RowColFieldInfo copy = new RowColFieldInfo(getFieldNum(), getFieldName(), getType());
        copy.setCheckBox(true);
        return copy;
    }

    public boolean isProperty() {
        // Any type other than exactly Metric, Dimension or RelField counts as a property,
        // including null or a type with different casing.
        return !Sets.newHashSet("Metric", "Dimension", "RelField").contains(type);
    }
}
