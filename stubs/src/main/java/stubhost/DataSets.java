// Stand-in for the host platform: turns query results into in-memory datasets (kd.bos.algo).
package stubhost;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSets {
    private DataSets() {
    }

    /** Column types come from the first non-null value of each column. */
    public static DataSet of(String algoKey, Query.Result r) {
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] row : r.rows) {
                if (row[i] != null) {
                    t = DataType.fromValue(row[i]);
                    break;
                }
            }
            fields[i] = new Field(r.names.get(i), t);
        }
        return Algo.create(algoKey).createDataSet(r.rows, new RowMeta(fields));
    }
}
