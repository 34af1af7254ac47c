// Stand-in for the host platform: a connection to one cube (of the in-memory cube section).
package kd.bos.olap.dataSources;

public class OlapConnection {

    private final String cube;

    public OlapConnection(String cube) {
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }
}
