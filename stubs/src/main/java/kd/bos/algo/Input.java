// Stand-in for the host platform: a source of rows that Algo.createDataSet reads.
package kd.bos.algo;

public interface Input {
}
