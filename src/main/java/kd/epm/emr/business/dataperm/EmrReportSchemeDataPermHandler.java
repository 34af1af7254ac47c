/*
 * Builds the permission tree for report schemes from a catalog form and a bill form. Each node
 * gets a folder icon if it comes from the catalog form and a content icon otherwise, bill queries
 * take any bill filters carried in the tree context, and bills are listed newest first.
 */
package kd.epm.emr.business.dataperm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizCataLogBillListPermHandler;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.tree.DynamicTreeContext;

public class EmrReportSchemeDataPermHandler<T extends BizTreeListPermContext> extends
        BizCataLogBillListPermHandler
{
    public static final String CATALOG_ICON = "kdfont kdfont-wenjianjia2";
    public static final String CONTENT_ICON = "kdfont kdfont-jichuziliao4";

    public EmrReportSchemeDataPermHandler(String catalogFormId,
            String billFormId)
    {
        super(catalogFormId, billFormId);
    }

    @Override
    protected  TreeNode newTreeNode(DynamicObject dy, String formId,
            DynamicTreeContext params)
    {
        TreeNode treeNode = super.newTreeNode(dy, formId, params);
        setIcon(treeNode, formId);
        return treeNode;
    }

    protected void setIcon(TreeNode treeNode, String formId){
        if (getCatalogFormId().equals(formId))
            treeNode.setIcon(CATALOG_ICON);
        else
            treeNode.setIcon(CONTENT_ICON);
    }

    @Override
    protected QFilter getModelQfilter(String formId){
        QFilter qf=super.getModelQfilter(formId);
        // The custom parameter is cast to DynamicTreeContext; when it is absent or has no bill
        // filters, the base filter is returned unchanged.
        DynamicTreeContext ctxParams=(DynamicTreeContext)_ctx.getCustomParam();
        if (ctxParams!=null){
            if (getBillFormId().equals(formId))
            {
                if (ctxParams.getQBillFilters() != null)
                {
                    if (qf == null)
                    {
                        qf = ctxParams.getQBillFilters();
                    }
                    else
                    {
                        // Context bill filters narrow the base filter with AND, and they apply
                        // only to the bill form, never to catalog queries.
                        qf.and(ctxParams.getQBillFilters());
                    }
                }
            }
        }
        return qf;
    }

    protected DynamicObjectCollection   queryBillListDys(QFilter qf)
    {
        // A null filter queries all bills of the form; rows are ordered by createtime descending.
        return QueryServiceHelper.query(getBillFormId(), getSelectFieldsFromBillList(),
                qf == null ? null : qf.toArray(),"createtime desc");
    }

}
