// Stand-in for the host platform: iterator over the rows of a dataset.
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public interface InnerRowIterator extends Iterator<Row> {
}
