// Stand-in for the host platform: the columns a list is about to create; plug-ins may add to them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = new ArrayList<>(listColumns);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
