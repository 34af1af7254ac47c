// Stand-in for the host platform: cube services over the in-memory cube section (queries, measures, members).
// There is no OLAP server here: calculation commands are computed on the cells, other commands recorded; the server version is the data file's
// common param "olap.server.version" (none: unknown).
package kd.epm.epbs.business.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.util.Tuple;
import stubhost.common.CommonSection;
import stubhost.data.OlapSection;

public class OlapServiceHelper {

    public static OlapConnection getOlapConnection(String cube, Long modelId) {
        return new OlapConnection(cube);
    }

    /** Rows as maps: the selected dimensions' members and the measures. */
    public static List<Map<String, Object>> queryData(SelectCommandInfo info, OlapConnection connection) {
        List<Object[]> rows = OlapSection.get().query(connection.getCube(), info.getDimensions(), info.getMeasures(),
                info.filterMap(), info.isExcludeNull());
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            int i = 0;
            for (String d : info.getDimensions()) {
                m.put(d, r[i++]);
            }
            for (String ms : info.getMeasures()) {
                m.put(ms, r[i++]);
            }
            out.add(m);
        }
        return out;
    }

    public static MDResultSet queryData(SQLBuilder sql) {
        List<Object[]> rows = OlapSection.get().query(sql.getCube(), sql.getSelectFields(), sql.getMeasures(),
                sql.filterMap(), sql.isExcludeNullData());
        List<Field> fields = new ArrayList<>();
        for (String d : sql.getSelectFields()) {
            fields.add(new Field(d, DataType.StringType));
        }
        for (String m : sql.getMeasures()) {
            fields.add(new Field(m, DataType.BigDecimalType));
        }
        return new MDResultSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql, String cube, Long modelId) {
        return new MDResultSetReader(queryData(sql));
    }

    /** Calculations are computed on the cells (OlapSection#compute); other commands are only noted. */
    public static void executeCommandInfo(Long modelId, String cube, BatchCommandInfo batch) {
        for (Level level : batch.getLevels()) {
            for (CommandInfo c : level.getCommands()) {
                if (c instanceof ComputingCommandInfo) {
                    OlapSection.get().compute(cube, (ComputingCommandInfo) c);
                } else {
                    OlapSection.get().logCommand(cube, c);
                }
            }
        }
    }

    public static void executeMddxCommandInfo(Long modelId, String cube, ComputingCommandInfo command) {
        OlapSection.get().compute(cube, command);
    }

    /** Saves carry no trace id here. */
    public static void setTraceId(SaveCommandInfo info, boolean isTrace) {
    }

    public static Set<String> getCubeMeasures(Long systemId, String cube) {
        return OlapSection.get().measures(cube);
    }

    public static void createMeasureSchemes(String cube, Long systemId, Object dataType, String name, String defaultValue) {
        OlapSection.get().addMeasure(cube, name);
    }

    /** The given members of the dimension that some cell of the cube uses. */
    public static Set<String> batCheckMemberIsExistOlap(String dimNum, Set<String> memNums, String cube, Long modelId) {
        Set<String> out = new TreeSet<>(memNums);
        out.retainAll(OlapSection.get().members(cube, dimNum));
        return out;
    }

    /** The OLAP server's version: the data file's common param "olap.server.version" (e.g. "10.14.1"). */
    public static Tuple<Integer, Integer, Integer> getOlapServerVersion(Long systemId, String cube) {
        Object v = CommonSection.param("olap.server.version");
        if (v == null) {
            throw new UnsupportedOperationException("the stand-in host has no OLAP server to ask for its version");
        }
        String[] p = (v + ".0.0").split("\\.");
        return new Tuple<>(Integer.valueOf(p[0].trim()), Integer.valueOf(p[1].trim()), Integer.valueOf(p[2].trim()));
    }

    /** Below zero when the server's version is lower than the given one. */
    public static int compareVersion(Long systemId, String cube, String version) {
        Tuple<Integer, Integer, Integer> server = getOlapServerVersion(systemId, cube);
        String[] p = (version + ".0.0").split("\\.");
        int c = Integer.compare(server.p1, Integer.parseInt(p[0].trim()));
        c = c != 0 ? c : Integer.compare(server.p2, Integer.parseInt(p[1].trim()));
        return c != 0 ? c : Integer.compare(server.p3, Integer.parseInt(p[2].trim()));
    }
}
