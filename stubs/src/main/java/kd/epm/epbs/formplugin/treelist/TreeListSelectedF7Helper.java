// Stand-in for the host platform: makes the list show parameter of a tree-and-list selector and hands it on.
package kd.epm.epbs.formplugin.treelist;

import java.util.Arrays;
import java.util.function.Consumer;

import kd.bos.list.ListShowParameter;

public class TreeListSelectedF7Helper {

    public static void createListShowParameter(String formId, TreeListF7Context context, Consumer<ListShowParameter> then) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(context.getListEntity());
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(context.getqFilters()));
        parameter.setCustomParam("treeEntity", context.getTreeEntity());
        parameter.setCustomParam("selectFields", context.getSelectFields());
        parameter.setCustomParam("queryAllChilds", context.isQueryAllChilds());
        parameter.setCustomParam("selectRecords", context.getSelectRecords());
        then.accept(parameter);
    }
}
