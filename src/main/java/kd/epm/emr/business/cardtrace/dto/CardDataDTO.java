/*
 * Describes one card returned to the front end: an id, a main and a related model, a measure and a
 * data locator. Unlike the list items, it does not extend BaseInfoDTO; it refers to BaseInfoDTO
 * for the two models instead. Every field starts null, and the setters store what they are given
 * without validation.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

/**
 * 卡片数据传输对象
 * <p>
 * 用于封装向前端返回的卡片数据结构。
 * 包含维度信息（model、bizModel）、度量信息（measure）和数据定位器（dataLocator）。
 *
 */
public class CardDataDTO implements Serializable {

    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 1L;

    /**
     * 行数据主键ID
     */
    private Long id;

    /**
     * 主模型维度信息
     * <p>
     * 当前查询的业务实体
     */
    private BaseInfoDTO model;

    /**
     * 业务模型维度信息
     * <p>
     * 当前查询的关联业务实体，可选字段
     */
    private BaseInfoDTO bizModel;

    /**
     * 度量/数值信息
     */
    private MeasureValueDTO measure;

    /**
     * 数据定位器
     * <p>
     * 精确定位数据的多维坐标
     */
    private DataLocatorDTO dataLocator;

    /**
     * The no-argument constructor lets serializers and callers create an empty card and fill it
     * through the setters.
     */
    public CardDataDTO() {
        super();
    }

    public Long getId() {
        return id;
    }

    /**
     * The id is a boxed Long, so null, not zero, stands for an absent row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public BaseInfoDTO getModel() {
        return model;
    }

    public void setModel(BaseInfoDTO model) {
        this.model = model;
    }

    public BaseInfoDTO getBizModel() {
        return bizModel;
    }

    public void setBizModel(BaseInfoDTO bizModel) {
        this.bizModel = bizModel;
    }

    public MeasureValueDTO getMeasure() {
        return measure;
    }

    public void setMeasure(MeasureValueDTO measure) {
        this.measure = measure;
    }

    public DataLocatorDTO getDataLocator() {
        return dataLocator;
    }

    public void setDataLocator(DataLocatorDTO dataLocator) {
        this.dataLocator = dataLocator;
    }
}
