// Stand-in for the host platform: the rows of a cube query (selected dimensions, then measures) with their columns.
package kd.epm.epbs.business.olap.bean;

import java.util.List;

import kd.bos.algo.RowMeta;

public class MDResultSet implements AutoCloseable {

    private final RowMeta metaData;
    private final List<Object[]> rows;

    public MDResultSet(RowMeta metaData, List<Object[]> rows) {
        this.metaData = metaData;
        this.rows = rows;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public RowMeta getMetaData() {
        return metaData;
    }

    @Override
    public void close() {
    }
}
