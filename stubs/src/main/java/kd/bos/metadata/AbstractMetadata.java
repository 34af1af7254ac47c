// Stand-in for the host platform: a piece of design-time metadata, known by its number.
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
