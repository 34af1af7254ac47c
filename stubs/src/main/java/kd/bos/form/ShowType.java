// Stand-in for the host platform: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal(0), NewTabPage(1), InContainer(2), MainNewTabPage(3);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
