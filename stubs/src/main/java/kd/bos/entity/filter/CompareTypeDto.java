// Stand-in for the host platform: a compare type offered by a filter column.
package kd.bos.entity.filter;

public class CompareTypeDto {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
