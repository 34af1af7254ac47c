/*
 * A Cell subclass that adds textIndent, formatter and font, all plain accessors.
 * AbstractSheet.newCell creates it instead of a Cell when the sheet's styleCell flag is set at the
 * moment of creation.
 */
package kd.epm.emr.common.spread.sheet;

/** A cell that also keeps its indent, number format and font. */
public class StyleCell extends Cell {

    private static final long serialVersionUID = 1L;

    /**
     * textIndent starts at 0 and both strings start null until set.
     */
    private int textIndent;
    private String formatter;
    private String font;

    public StyleCell(int row, int col) {
        super(row, col);
    }

    public int getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }
}
