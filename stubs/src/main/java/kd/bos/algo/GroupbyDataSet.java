// Stand-in for the host platform: a dataset grouped by fields, with sums added before finish().
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();
}
