// Stand-in for the host platform: a query over a data table by name (its rows are the "bizdata" section under that name).
package kd.epm.epbs.business.mservice;

public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    public BizTableRequest(String tableName) {
        this.tableName = tableName;
        setPager(new Pager());
    }

    public String getTableName() {
        return tableName;
    }
}
