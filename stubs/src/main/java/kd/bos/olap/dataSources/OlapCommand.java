// Stand-in for the host platform: runs a select or save command on a cube of the in-memory cube section.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.metadata.StringMetadataBuilder;
import stubhost.data.OlapSection;

public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo info;

    public OlapCommand(OlapConnection connection, CommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    /** Rows of (dimension members..., measures...) of a select command. */
    public OlapDataReader executeReader(StringMetadataBuilder builder) {
        SelectCommandInfo s = (SelectCommandInfo) info;
        List<Object[]> rows = OlapSection.get().query(connection.getCube(), s.getDimensions(), s.getMeasures(),
                s.filterMap(), s.isExcludeNull());
        if (s.getTop() > 0 && rows.size() > s.getTop()) {
            rows = new ArrayList<>(rows.subList(0, s.getTop()));
        }
        return new OlapDataReader(rows, s.getDimensions().size() + s.getMeasures().size());
    }

    /** A writer of rows (dimension members..., measures...) of a save command; flush() stores them. */
    public OlapDataWriter CreateWriter() {
        final SaveCommandInfo s = (SaveCommandInfo) info;
        return new OlapDataWriter() {
            @Override
            protected void store(List<Object[]> rows) {
                Map<String, String> fixed = new LinkedHashMap<>();
                for (FixedDimension f : s.getFixedDimensions()) {
                    fixed.put(f.getName(), f.getValue());
                }
                OlapSection.get().save(connection.getCube(), fixed, s.getDimensions(), s.getMeasures(), rows);
            }
        };
    }
}
