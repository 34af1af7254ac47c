// Stand-in for the host platform: a catalog tree with bills under it (catalog entity, bill entity), read from the store for the context's model;
// bills hang under the catalog their reference field names, those the user lacks permission on are left out.
package kd.epm.epbs.business.permission.data.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import stubhost.Schema;

public class BizCataLogBillListPermHandler implements IBizDataPermHandler<BizTreeListPermContext> {
    protected BizTreeListPermContext _ctx;
    private final String catalogFormId;
    private final String billFormId;

    public BizCataLogBillListPermHandler(String catalogFormId, String billFormId) {
        this.catalogFormId = catalogFormId;
        this.billFormId = billFormId;
    }

    @Override
    public void setContext(BizTreeListPermContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void beforeCollect(String key, DataPermMemItem item) {
    }

    /** Every catalog of the model, under the permission asked for. */
    @Override
    public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
        Map<String, Collection<Long>> map = new HashMap<>();
        map.put(String.valueOf(_ctx.getDataPermType() == null ? "" : _ctx.getDataPermType().getVal()), getAllMemberIds());
        return map;
    }

    @Override
    public Collection<Long> getAllMemberIds() {
        List<Long> ids = new ArrayList<>();
        QFilter qf = getModelQfilter(catalogFormId);
        for (DynamicObject dy : QueryServiceHelper.query(catalogFormId, "id", qf == null ? null : qf.toArray())) {
            ids.add(dy.getLong("id"));
        }
        return ids;
    }

    public String getCatalogFormId() {
        return catalogFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    protected QFilter getModelQfilter(String formId) {
        return new QFilter("model", "=", _ctx.getModelId());
    }

    protected String getPermField() {
        return "id";
    }

    /** The bill's field that references the catalog form (e.g. a template's "templatecatalog"). */
    protected String getRefField() {
        for (Map.Entry<String, String> e : Schema.of(billFormId).refs.entrySet()) {
            if (e.getValue().equals(catalogFormId)) {
                return e.getKey();
            }
        }
        return "group";
    }

    protected String getSelectFieldsFromBillList() {
        return "id," + getRefField() + " as parent,number,name";
    }

    protected DynamicObjectCollection queryBillListDys(QFilter qf) {
        return QueryServiceHelper.query(billFormId, getSelectFieldsFromBillList(), qf == null ? null : qf.toArray());
    }

    protected DynamicObjectCollection queryCatalogDys(DynamicTreeContext params) {
        QFilter qf = getModelQfilter(catalogFormId);
        return QueryServiceHelper.query(catalogFormId, "id,parent,number,name", qf == null ? null : qf.toArray(), "number");
    }

    protected TreeNode newTreeNode(DynamicObject dy, String formId, DynamicTreeContext params) {
        TreeNode node = new TreeNode(dy.getString("parent"), dy.getString("id"), TreeBuilderUtils.getShowText(params.getShowTypeEnum(), dy));
        node.setType(formId);
        return node;
    }

    /** Parent id -> child nodes of the catalogs, and of the bills too unless onlyCatalog. */
    public Map<String, List<TreeNode>> createTreeNodes(DynamicTreeContext params, boolean onlyCatalog) {
        Map<String, List<TreeNode>> map = new HashMap<>();
        for (DynamicObject dy : queryCatalogDys(params)) {
            map.computeIfAbsent(dy.getString("parent"), k -> new ArrayList<>()).add(newTreeNode(dy, catalogFormId, params));
        }
        if (!onlyCatalog) {
            for (DynamicObject dy : queryBillListDys(getModelQfilter(billFormId))) {
                // the bill list selects the permission field as "id"
                if (!DimPermStore.allows(_ctx.getModelId(), _ctx.getPermKey(), dy.getLong("id"), _ctx.getDataPermType())) {
                    continue;
                }
                map.computeIfAbsent(dy.getString("parent"), k -> new ArrayList<>()).add(newTreeNode(dy, billFormId, params));
            }
        }
        return map;
    }
}
