/*
 * Bundles the two parts of a saved analytics template, the header settings and the right-side area
 * layout, each starting as an empty default object so a new instance can be walked without null
 * checks.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

public class AdanalyticsSavaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 头部区域的转换对象
     */
    private HeadAreaDto headAreaDto = new HeadAreaDto();

    /**
     * 右侧区域的转换对象
     */
    private RightAreaDto rightAreaDto = new RightAreaDto();

    public HeadAreaDto getHeadAreaDto() {
        return headAreaDto;
    }

    /**
     * Stores the given reference as is; passing null removes the default header object.
     */
    public void setHeadAreaDto(HeadAreaDto headAreaDto) {
        this.headAreaDto = headAreaDto;
    }

    public RightAreaDto getRightAreaDto() {
        return rightAreaDto;
    }

    public void setRightAreaDto(RightAreaDto rightAreaDto) {
        this.rightAreaDto = rightAreaDto;
    }
}
