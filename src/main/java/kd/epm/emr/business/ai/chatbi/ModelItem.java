/*
 * A serializable open API model that carries one model's id, number, name and display number as
 * plain strings.
 */
package kd.epm.emr.business.ai.chatbi;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ModelItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The id is kept as a String here, not as a number.
     */
    @ApiParam("体系ID")
    private String modelId;

    @ApiParam("体系编码")
    private String number;

    @ApiParam("体系名称")
    private String name;

    @ApiParam("体系显示编码")
    private String showNumber;

    /**
     * With the no-argument constructor, all four fields stay null until a setter fills them.
     */
    public ModelItem() {
    }

    /**
     * All four arguments are Strings, so the compiler cannot catch swapped arguments; the order is
     * id, number, name, display number.
     */
    public ModelItem(String modelId, String number, String name, String showNumber) {
        this.modelId = modelId;
        this.number = number;
        this.name = name;
        this.showNumber = showNumber;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }
}
