// Stand-in for the host platform: the rows of a cube query, as a data set input.
package kd.epm.epbs.business.rules.support.dataset;

import java.util.List;

import kd.bos.algo.RowMeta;

public class OlapRowInput extends CommonInput {
    public OlapRowInput(List<Object[]> rows, RowMeta metaData) {
        super(rows, metaData);
    }
}
