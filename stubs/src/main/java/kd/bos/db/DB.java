// Stand-in for the host platform: raw database access. Ids come from the in-memory store's sequence; the few
// statements the code sends run on the store (stubhost.Sql), anything else fails naming the statement.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import stubhost.DataSets;
import stubhost.Schema;
import stubhost.Sql;
import stubhost.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        Sql.execute(sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.execute(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params == null ? 0 : params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, params.get(i));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DataSets.of(algoKey, Sql.query(sql, new Object[0]));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSets.of(algoKey, Sql.query(sql, params));
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        String entity = Sql.entityOf(tableName);
        return Schema.isKnown(entity) || Store.entities().contains(entity);
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return Sql.columns(tableName);
    }
}
