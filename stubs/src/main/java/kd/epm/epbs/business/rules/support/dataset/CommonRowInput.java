// Stand-in for the host platform: rows copied out of a data set, as a data set input.
package kd.epm.epbs.business.rules.support.dataset;

import java.util.List;

import kd.bos.algo.RowMeta;

public class CommonRowInput extends CommonInput {
    public CommonRowInput(List<Object[]> rows, RowMeta rowMeta) {
        super(rows, rowMeta);
    }
}
