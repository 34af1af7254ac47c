/*
 * Maintains template catalog trees for each model. It can create a root node once per model under
 * a distributed lock, compute the next child sequence under a parent, delete catalogs while moving
 * their templates to the parent of the first deleted catalog inside one transaction, and swap the
 * sequence of two catalogs. Each method takes the catalog entity number, so the same code serves
 * different catalog entities.
 */
package kd.epm.emr.business.template.service.impl;

import com.google.common.collect.Sets;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.service.ITemplateCatalogService;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LanguageUtil;
import kd.epm.epbs.common.util.StringUtils;

public class TemplateCatalogServiceImpl implements ITemplateCatalogService {
    /**
     * Returns a new instance on each call.
     */
    public static ITemplateCatalogService getInstance() {
        return new TemplateCatalogServiceImpl();
    }

    public ITemplateService getTemplateService() {
        return TemplateServiceImpl.getInstance(null);
    }

    @Override
    public DynamicObject createCatalogRootDyn(String entityNumber, Long modelId) {
        // Builds an unsaved root row: a generated id that also serves as masterid, number and
        // longnumber "root", level 1 marked as a leaf, status C, enabled, with the current user as
        // creator.
        DynamicObject newCatalogRoot = ORM.create().newDynamicObject(entityNumber);
        Long rootId = DBServiceHelper.genGlobalLongId();
        newCatalogRoot.set("id", rootId);
        newCatalogRoot.set("model", modelId);
        newCatalogRoot.set("number", "root");
        newCatalogRoot.set("longnumber", "root");
        MultiLangEnumBridge name = new MultiLangEnumBridge("模板分类","TemplateCatalogServiceImpl_0","epm-emr-business");
        newCatalogRoot.set("name", LanguageUtil.getValue(name.getDescription(), name.getResourceID(), name.getSystemType()));
        newCatalogRoot.set("status", "C");
        newCatalogRoot.set("enable", "1");
        newCatalogRoot.set("level", "1");
        newCatalogRoot.set("isleaf", "1");
        newCatalogRoot.set("catalogtype", "0");
        newCatalogRoot.set("masterid", rootId);
        newCatalogRoot.set("creator", RequestContext.get().getCurrUserId());
        return newCatalogRoot;
    }

    @Override
    public void createCatalogRoot(String entityNumber, Long modelId) {
        // A null model id or an empty entity number makes this a no-op.
        if (IDUtils.isNull(modelId) || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // The lock key combines entity number and model id, so for entity E and model 5 the lock
        // name ends in "E_5", and different models do not block each other.
        String lockKey = String.join("_", entityNumber, IDUtils.toString(modelId));
        try (DLock lock = DLock.create("epbs/createCatalogRoot/" + lockKey)) {
            // Waits up to 5000 ms. The existence check runs inside the lock so that two concurrent
            // callers cannot both insert a root; a timeout throws a localized "system busy" error.
            if (lock.tryLock(5000L)) {
                // 判断模型对应的模板根节点是否存在
                if (!QueryServiceHelper.exists(entityNumber,
                        new QFilter("model", QCP.equals, modelId).toArray())) {
                    SaveServiceHelper.save(new DynamicObject[]{createCatalogRootDyn(entityNumber, modelId)});
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。","TemplateCatalogServiceImpl_1","epm-emr-business",new Object[0]));
            }
        }
    }

    @Override
    public int getCurrentSequence(String entityNumber, Long modelId, Long parentId) {
        QFilter model = new QFilter("model", QCP.equals, modelId);
        QFilter parent = new QFilter("parent", QCP.equals, parentId);
        QFilter[] filters = {model, parent};
        int result = 0;
        // Reads only the highest sequence under the parent. With no children the result is 0; a
        // maximum of 4 gives 5.
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityNumber, "sequence", filters, "sequence desc", 1);
        if (CollectionUtils.isNotEmpty(dcs)) {
            //存在子节点取出当前最大顺序值后 +1
            result = dcs.get(0).getInt("sequence");
            result++;
        }
        return result;
    }

    @Override
    public void deleteCatalog(String entityNumber, List<Long> delCatalogIds, String templateEntityNumber) {
        if (CollectionUtils.isEmpty(delCatalogIds)) {
            return;
        }
        // The parent of the first id becomes the target catalog for the templates of every listed
        // catalog.
        Long catalogId = delCatalogIds.get(0);
        QFilter filter = new QFilter("id", QCP.equals, catalogId);
        DynamicObject catalog = QueryServiceHelper.queryOne(entityNumber, "parent", filter.toArray());
        // If the first id has no row, nothing is deleted and no template is moved.
        if (null == catalog) {
            return;
        }
        Long newCatalogId = catalog.getLong("parent");
        // The target must survive the delete, otherwise templates would be moved to a catalog that
        // is removed in the same call.
        if (delCatalogIds.contains(newCatalogId)) {
            throw new KDBizException(ResManager.loadKDString("新分类ID存在于删除ID集合中。","TemplateCatalogServiceImpl_2","epm-emr-business",new Object[0]));
        }

        // The delete and the template reassignment share one transaction; on any exception it is
        // marked for rollback and the error is rethrown, so neither change persists alone.
        try (TXHandle requiresNew = TX.required("deleteCatalog")) {
            try {
                filter = new QFilter("id", QCP.in, delCatalogIds);
                DeleteServiceHelper.delete(entityNumber, filter.toArray());
                // 模板所属分类更新为父分类
                getTemplateService().updateTemplateCatalog(templateEntityNumber, delCatalogIds, newCatalogId);
            } catch (Exception e) {
                requiresNew.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void swapCatalogSeq(String entityNumber, Long catalogId, Long swapCatalogId) {
        // The two ids go into a set, so passing the same id twice loads at most one row.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityNumber, "sequence", new QFilter("id", QCP.in, Sets.newHashSet(catalogId, swapCatalogId)).toArray());
        // The swap happens only when both rows load; otherwise nothing is saved. For example,
        // sequences 2 and 5 become 5 and 2.
        if (dyns.length == 2) {
            int swapSeq0 = dyns[0].getInt("sequence");
            int swapSeq1 = dyns[1].getInt("sequence");
            dyns[0].set("sequence", swapSeq1);
            dyns[1].set("sequence", swapSeq0);
            SaveServiceHelper.save(dyns);
        }
    }
}
