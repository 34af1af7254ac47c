// Stand-in for the host platform: a page of relation-model rows with its pager.
package kd.epm.epbs.business.relation.model;

import java.util.function.Consumer;

import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class RdResultSet implements AutoCloseable {

    private RdRow[] rows = new RdRow[0];
    private EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();

    public RdRow[] getRows() {
        return rows;
    }

    public void setRows(RdRow[] rows) {
        this.rows = rows;
    }

    public EPDMDataResponse.Pager getPager() {
        return pager;
    }

    public void setPager(EPDMDataResponse.Pager pager) {
        this.pager = pager;
    }

    public void iteratorRows(Consumer<RdRow> consumer) {
        for (RdRow r : rows) {
            consumer.accept(r);
        }
    }

    @Override
    public void close() {
    }
}
