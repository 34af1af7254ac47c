// Stand-in for the host platform: a dataset over a collection of Object[] rows.
package kd.bos.algo.dataset.streamsource;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.env.Environment;

public class CollectionDataSet extends AbstractDataSet {

    public CollectionDataSet(Environment env, Collection<Object[]> rows, RowMeta rowMeta) {
        super(rowMeta, new ArrayList<>(rows));
    }
}
