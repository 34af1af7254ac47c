/*
 * A dimension member entry with an expand flag and a tree level, plus a separate reference to the
 * owning dimension's base info.
 */
package kd.epm.emr.business.cardtrace.dto;

public class DimensionInfoDTO extends BaseInfoDTO {

    private static final long serialVersionUID = 1L;

    private boolean canExpand;
    private int level;

    /**
     * 维度信息
     */
    private BaseInfoDTO dimension;

    public DimensionInfoDTO() {
        super();
    }

    /**
     * This constructor fills the inherited identity, the flag and the level, but leaves dimension
     * null, so it must be set afterwards.
     */
    public DimensionInfoDTO(Long id, String number, String name, boolean canExpand, int level) {
        super(id, number, name);
        this.canExpand = canExpand;
        this.level = level;
    }

    public BaseInfoDTO getDimension() {
        return dimension;
    }

    public void setDimension(BaseInfoDTO dimension) {
        this.dimension = dimension;
    }

    /**
     * FieldInfoDTO.getCanExpand delegates to this flag whenever a member is attached to the field.
     */
    public boolean getCanExpand() {
        return canExpand;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
