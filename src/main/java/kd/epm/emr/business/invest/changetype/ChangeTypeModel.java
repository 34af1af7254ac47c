/*
 * Holds one change type read from a DynamicObject: id, number, localized and plain names, change
 * value, display sequence, default flag and an optional related change type. getRealChangeType
 * resolves to the related type's number when one is set. compareTo orders models by that resolved
 * number, so two types linked to the same related type compare as equal.
 */
package kd.epm.emr.business.invest.changetype;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ChangeTypeModel implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ChangeTypeModel.class);

    public ChangeTypeModel() {
    }

    public ChangeTypeModel(DynamicObject changeTypeDy) {
        // A null source leaves every field at its default, so id is 0 and the number and names
        // stay null.
        if (changeTypeDy == null) {
            return;
        }
        id = changeTypeDy.getLong("id");
        number = changeTypeDy.getString("number");
        name = changeTypeDy.getLocaleString("name");
        commonName = changeTypeDy.getString("name");
        change = changeTypeDy.getString("change");
        seq = changeTypeDy.getInt("dseq");
        InvChangeTypeEnum invChangeTypeEnum = InvChangeTypeEnum.getEnumByValue4Rule(number);
        isdefault = changeTypeDy.getBoolean("isdefault");
        // A default type stored with sequence 0 takes the default sequence of the enum value
        // matching its number. A non-default type, or one whose number matches no enum value,
        // keeps 0.
        if (seq == 0 && isdefault && invChangeTypeEnum != null) {
            seq = invChangeTypeEnum.getDefaultDseq();
        }
        // 读取关联变动类型
        try {
            relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
        } catch (Throwable t) {
            // Any failure reading the related number is logged and leaves relatedChangeType null,
            // so getRealChangeType falls back to this type's own number.
            log.error(t);
        }

    }

    private long id;
    private int seq;
    private String number;
    private String commonName;
    private ILocaleString name;
    private boolean isdefault;
    private String change;
    private String relatedChangeType;

    public long getId() {
        return id;
    }

    /**
     * 多语言名称为空时取普通名称
     */
    public String name() {
        return StringUtils.isEmpty(name.getLocaleValue()) ? commonName : name.getLocaleValue();
    }

    public boolean isdefault() {
        return isdefault;
    }

    public String change() {
        return StringUtils.isEmpty(change) ? "0" : change;
    }

    public int seq() {
        return seq;
    }

    public String number() {
        return number;
    }

    public String relatedChangeType() {
        return relatedChangeType;
    }

    /**
     * 如果关联了另一个变动类型，则使用另一个变动类型，否则取原类型
     */
    public String getRealChangeType() {
        return relatedChangeType == null ? number : relatedChangeType;
    }

    public boolean GetIsdefault() {
        return isdefault;
    }

    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        if (o instanceof ChangeTypeModel) {
            // The resolved numbers are compared as strings, so the ordering is lexicographic: "10"
            // sorts before "9".
            return this.getRealChangeType().compareTo(((ChangeTypeModel) o).getRealChangeType());
        } else {
            // Comparing to anything other than a ChangeTypeModel, including null, is rejected with
            // a business exception.
            throw new KDBizException("the method param type is error of ChangeTypeModel class");
        }
    }
}
