// Stand-in for the host platform: a text label; its text is recorded.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text", text);
    }
}
