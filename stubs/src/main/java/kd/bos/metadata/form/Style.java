// Stand-in for the host platform: the style of a control (margin, padding).
package kd.bos.metadata.form;

public class Style {

    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "Style{margin=" + margin + ", padding=" + padding + "}";
    }
}
