// Stand-in for the host platform: describes a template-text list column.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {

    public ListTemplateTextColumnDesc(String key, String fieldKey) {
        super(key, fieldKey);
    }
}
