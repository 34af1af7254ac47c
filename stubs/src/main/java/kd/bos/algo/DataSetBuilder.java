// Stand-in for the host platform: collects rows and builds a dataset from them.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
