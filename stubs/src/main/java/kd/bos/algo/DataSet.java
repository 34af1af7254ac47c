// Stand-in for the host platform: a dataset of rows in memory, iterated once, with the relational operations used here.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet filter(String expr);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    DataSet distinct();

    DataSet range(int start, int length);

    DataSet limit(int start, int length);

    boolean isEmpty();

    @Override
    void close();
}
