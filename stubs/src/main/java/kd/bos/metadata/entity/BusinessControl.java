// Stand-in for the host platform: business settings of an entity (whether numbers come from a code rule).
package kd.bos.metadata.entity;

public class BusinessControl {

    private boolean codeNumber = true;

    public boolean isCodeNumber() {
        return codeNumber;
    }

    public void setCodeNumber(boolean codeNumber) {
        this.codeNumber = codeNumber;
    }
}
