/*
 * Template variant of the report-scheme permission tree. Bill rows are read with the template id
 * aliased as "template" and the group as "id", so permissions are set on template groups while
 * each tree node still shows a single template.
 */
package kd.epm.emr.business.dataperm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.MapInitHelper;

public class EmrTemplateDataPermHander<T extends BizTreeListPermContext> extends
        EmrReportSchemeDataPermHandler
{
    private String REAL_ID_NAME="template";

    public EmrTemplateDataPermHander(String catalogFormId, String billFormId) {
        super(catalogFormId, billFormId);
    }

    protected String getPermField(){
        return "group";
    }

    @Override
    protected String getSelectFieldsFromBillList(){
        // Columns are aliased so the base tree code sees the group as id and the getRefField()
        // column as parent, giving for example "id as template,group as id,<ref> as parent".
        String fields=  "id as "+ REAL_ID_NAME +","+getPermField()+" as id,"+getRefField()+" as parent";
        // operation type 5 also needs number and name
        if (this._ctx.getOpType()== 5){
            fields+=",number,name";
        }
        return fields;
    }

    @Override
    protected DynamicObjectCollection queryBillListDys(QFilter qf)
    {
        // Templates are ordered by sequence, then by number, then by version number descending.
        return QueryServiceHelper.query(getBillFormId(), getSelectFieldsFromBillList(),
                qf == null ? null : qf.toArray(),"sequence,number,versionnumber desc");
    }

    @Override
    protected TreeNode newTreeNode(DynamicObject dy, String formId, DynamicTreeContext params) {
        boolean isCata =getCatalogFormId().equals(formId);
        // Catalog rows use their own id as the node id. Bill rows use the template id instead, and
        // their group id is stored in the node data under "group".
        String treeId=isCata?dy.getString("id"):dy.getString(REAL_ID_NAME);
        TreeNode node =new TreeNode(dy.getString("parent"),treeId, TreeBuilderUtils.getShowText(params.getShowTypeEnum(), dy));

        node.setLongText(dy.getString("number")+" "+dy.getString("name"));
        node.setType(formId);
        if (!isCata)
            node.setData( MapInitHelper.ofMap(getPermField(),dy.getString("id")));
        setIcon(node, formId);
        return node;
    }
}
