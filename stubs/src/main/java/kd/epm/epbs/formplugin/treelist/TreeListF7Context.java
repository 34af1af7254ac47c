// Stand-in for the host platform: what a tree-and-list selector shows (tree entity, list entity, fields, filters).
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class TreeListF7Context {

    private final String treeEntity;
    private final String listEntity;
    private String selectFields;
    private QFilter[] qFilters = new QFilter[0];
    private boolean queryAllChilds;
    private Collection<Object> selectRecords = new ArrayList<>();

    public TreeListF7Context(String treeEntity, String listEntity) {
        this.treeEntity = treeEntity;
        this.listEntity = listEntity;
    }

    public String getTreeEntity() {
        return treeEntity;
    }

    public String getListEntity() {
        return listEntity;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public boolean isQueryAllChilds() {
        return queryAllChilds;
    }

    public void setQueryAllChilds(boolean queryAllChilds) {
        this.queryAllChilds = queryAllChilds;
    }

    public Collection<Object> getSelectRecords() {
        return selectRecords;
    }

    public void setSelectRecords(Collection<Object> selectRecords) {
        this.selectRecords = selectRecords;
    }
}
