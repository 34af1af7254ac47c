/*
 * Works out which template catalogs and template groups may be seen, edited or used under one
 * permission type, and can build them into a catalog tree. Granted members first pass through
 * beforeCollect, which files catalog grants apart from template-group grants. afterCustomCollect
 * then loads catalogs and templates through init and picks the list, edit or tree builder by the
 * context type. Those builders share the lookup maps that init fills: catalogs by id and by
 * parent, templates by group, and groups by catalog. A catalog grant reaches its whole subtree
 * through iteratorDownCate, and tree building also climbs to ancestors through iteratorUpCate.
 */
package kd.epm.emr.business.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrBizTmpPermHandler implements IBizDataPermHandler<EmrBizPermContext> {
    /**
     * Supplies the type that selects the result, the permission type whose value, as a string, is
     * the key for reading the grant maps, the model id and optional tree parameters; it must be
     * set before any collect call.
     */
    private EmrBizPermContext _ctx;
    /**
     * Granted catalog ids bucketed by the key beforeCollect receives; later lookups use the
     * permission type value as that key, and the set buckets drop duplicate ids.
     */
    Map<String, Collection<Long>> cateMap = new HashMap<>(16);
    /**
     * Granted template group ids, bucketed like cateMap; any member whose entity is not the
     * catalog entity lands here.
     */
    Map<String, Collection<Long>> tmpGpMap = new HashMap<>(16);
    /**
     * Catalog id to its direct child catalog ids, built by init; drives every downward walk.
     */
    Map<Long,Collection<Long>> ctparentMap = new HashMap<>(16);
    /**
     * Catalog id to its queried row, built by init; its key set is the full catalog scope and it
     * drives upward walks.
     */
    Map<Long,DynamicObject> allCateMap = new HashMap<>(16);
    /**
     * Template group id to every template row in that group, so one group can hold several rows.
     */
    Map<Long,List<DynamicObject>>allTemplateGpMap = new HashMap<>(16);
    /**
     * Catalog id to the ids of the template groups whose templates sit in that catalog.
     */
    Map<Long, Set<Long>> allTemplateCateMap = new HashMap<>(16);

    @Override
    public void setContext(EmrBizPermContext _ctx) {
        this._ctx = _ctx;
    }

    public void beforeCollect(String key, DataPermMemItem item) {
        if (item.getEntityNumber().equals("emr_templatecatalog")) {
            cateMap.computeIfAbsent(key, k-> new HashSet<>(16)).add(item.getMemId());
        } else {
            tmpGpMap.computeIfAbsent(key, k-> new HashSet<>(16)).add(item.getMemId());
        }
    }

    /**
     * Returns a one-entry map keyed by the permission type value, or an empty map for types other
     * than 1 to 4. The builders read maps that only init fills, and this method does not call it.
     */
    public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
        Map<String, Collection<Long>> res = new HashMap<>(2);
        if (_ctx.getType() == 1) {
            res.put(_ctx.getDataPermType().getVal() + "", getCategoryList(hasAllPerm));
        } else if (_ctx.getType() == 2) {
            //模板目录编辑权限， 也就是树形结构的范围
            res.put(_ctx.getDataPermType().getVal() + "", getCategoryEdit(hasAllPerm,null));
        } else if (_ctx.getType() == 3) {
            //模板维护权限，
            res.put(_ctx.getDataPermType().getVal() + "", getTemplateEdit(hasAllPerm,null));
        } else if (_ctx.getType() == 4) {
            //模板使用权限
            res.put(_ctx.getDataPermType().getVal() + "", getTemplateEdit(hasAllPerm,null));
        }
        return res;
    }

    /**
     * Refreshes the lookup maps, then dispatches: type 5 builds a tree with catalogs and
     * templates, type 1 a catalog-only tree, types 2 to 4 treat obj as a candidate id collection,
     * and any other type falls back to afterCollect.
     */
    public Object afterCustomCollect(boolean hasAllPerm, Object obj) {
        init();
        if (_ctx.getType() == 5 || _ctx.getType() == 1) {
            return createTree(hasAllPerm, _ctx.getType() == 5);
        } else if (_ctx.getType() == 2) {
            return getCategoryEdit(hasAllPerm, (Collection<Long>) obj);
        } else if (_ctx.getType() == 3) {
            return getTemplateEdit(hasAllPerm, (Collection<Long>) obj);
        } else if (_ctx.getType() == 4) {
            return getTemplateList(hasAllPerm, (Collection<Long>) obj);
        }
        return afterCollect(hasAllPerm);
    }

    /**
     * Loads catalogs and templates either through the entity, fields, filter and order held by
     * TplTreeF7PermContext parameters, or else all catalogs of the context model ordered by
     * sequence along with its templates, and indexes them into the shared maps.
     */
    private void init() {
        DynamicObjectCollection cts, tpls;
        if (_ctx.getParams() != null && _ctx.getParams() instanceof TplTreeF7PermContext) {
            TplTreeF7PermContext ctxParams = (TplTreeF7PermContext) _ctx.getParams();
            cts = QueryServiceHelper.query(ctxParams.getBaseEntityId(), ctxParams.getSelectFields(), ctxParams.getqFilters(), ctxParams.getOrderby());
            tpls = QueryServiceHelper.query(ctxParams.getTplEntityNumber(),
                    "id,number,name,versionnumber,group,templatecatalog.id,templatecatalog.number,templatecatalog.name", new QFilter[]{ctxParams.getEntityQfilter()});
        } else {
            QFilter qf = new QFilter("model", "=", _ctx.getModelId());
            cts = QueryServiceHelper.query("emr_templatecatalog", "id,number,parent", qf.toArray(), "sequence");
            tpls = QueryServiceHelper.query("emr_templateentity", "id,number,name,versionnumber,group,templatecatalog.id,templatecatalog.number,templatecatalog.name",qf.toArray());
        }
        cts.stream().forEach(e->{
            allCateMap.put(e.getLong("id"), e);
            // Top-level catalogs are filed under whatever their parent field holds, so that value
            // also keys a child list.
            ctparentMap.computeIfAbsent(e.getLong("parent"), k->new ArrayList<>(10)).add(e.getLong("id"));
        });
        tpls.stream().forEach(e-> {
            allTemplateGpMap.computeIfAbsent(e.getLong("group"), k -> new ArrayList<>(10)).add(e);
            // A group whose templates sit in several catalogs is listed under each of those
            // catalogs.
            allTemplateCateMap.computeIfAbsent(e.getLong("templatecatalog.id"), k-> new HashSet<>(16)).add(e.getLong("group"));
        });
    }

    /**
     * Passes cateId and then each ancestor to consumer, stopping after the first id with no row;
     * that id is still passed, so for a chain 3 to 2 to 1 where 1 has parent 0, the consumer sees
     * 3, 2, 1 and 0. The walk ends only if the parent chain reaches an id outside the map.
     */
    public void iteratorUpCate(Map<Long, DynamicObject> cateMap, Long cateId, Consumer<Long> consumer) {
        consumer.accept(cateId);
        DynamicObject dy = cateMap.get(cateId);
        if (dy != null) {
            iteratorUpCate(cateMap, dy.getLong("parent"), consumer);
        }
    }

    /**
     * Pre-order depth-first walk: passes cateId, then each child subtree in stored order; a
     * catalog with no children passes only itself.
     */
    public void iteratorDownCate(Map<Long, Collection<Long>> parentCates, Long cateId, Consumer<Long> consumer) {
        consumer.accept(cateId);
        Collection<Long> childs = parentCates.get(cateId);
        if (childs != null) {
            childs.forEach(child->{
                iteratorDownCate(parentCates, child, consumer);
            });
        }
    }

    /**
     * Full permission gives every catalog; otherwise the granted catalogs, their subtrees, the
     * catalogs holding granted groups, and all their ancestors.
     */
    protected Collection<Long> getCategoryList(boolean hasAllPerm) {
        Set<Long> tmpcates = new HashSet<>(16);
        if (hasAllPerm) {
            tmpcates.addAll(allCateMap.keySet());
        } else {
            resloveUsefulData(tmpcates,null);
        }
        return tmpcates;
    }

    /**
     * Fills tmpcates, and also tmptpls unless it is null, from the grants of the current
     * permission type, so that tree nodes link up to the top.
     */
    public void resloveUsefulData(Set<Long> tmpcates, Set<Long> tmptpls) {
        //相关依赖的目录
        Set<Long> cateSets = new HashSet<>(16);
        if (!tmpGpMap.isEmpty()) {
            Collection<Long> perms = tmpGpMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
            for (Long group : perms) {
                List<DynamicObject> dys = allTemplateGpMap.get(group);
                if (dys != null) {
                    // A granted group counts only if init loaded templates for it, and its catalog
                    // is read from the first row of the group.
                    cateSets.add(dys.get(0).getLong("templatecatalog.id"));
                    if (tmptpls!= null) {
                        tmptpls.add(group);
                    }
                }
            }
        }
        if (!cateMap.isEmpty()) {
            Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
            perms.forEach(cid->{
                iteratorDownCate(ctparentMap, cid, child->{
                    cateSets.add(child);
                    if (tmptpls != null) {
                        Collection<Long> templates = allTemplateCateMap.get(child);
                        if (templates != null) {
                            tmptpls.addAll(templates);
                        }
                    }
                });
            });
        }
        // Adds every ancestor of each collected catalog, plus the parent value of each top-level
        // catalog, which has no row.
        cateSets.forEach(cid->{
            iteratorUpCate(allCateMap, cid, cate->{
               tmpcates.add(cate);
            });
        });
    }

    /**
     * Builds a map from parent id string to child nodes: catalog nodes are keyed by their parent
     * field, and template nodes by their catalog id. Each node's data names its entity so the two
     * kinds can be told apart. The show-type text needs the context params to be a
     * TplTreeF7PermContext.
     */
    public Map<String, Collection<TreeNode>> createTree(boolean hasAllPerm, boolean notOnlyCategory) {
        TplTreeF7PermContext params = (TplTreeF7PermContext) _ctx.getParams();
        Set<Long> tmptpls = new HashSet<>(16);
        Set<Long> tmpcates = new HashSet<>(16);
        if (hasAllPerm) {
            tmpcates.addAll(allCateMap.keySet());
            if (notOnlyCategory) {
                tmptpls.addAll(allTemplateGpMap.keySet());
            }
        } else {
            resloveUsefulData(tmpcates, notOnlyCategory ? tmptpls : null);
        }
        //树形
        Map<String, Collection<TreeNode>> resultMap = new HashMap<>(16);
        tmpcates.forEach(cid->{
            DynamicObject dy1 = allCateMap.get(cid);
            // Skips ids with no catalog row, such as the parent value of the top-level catalogs
            // that the upward walk adds.
            if (dy1 != null) {
                TreeNode node1 = new TreeNode(dy1.getString("parent"), cid + "", TreeBuilderUtils.getShowText(params.getShowTypeEnum(), dy1));
                node1.setLongText(dy1.getString("number") + " " + dy1.getString("name"));
                node1.setData("emr_templatecatalog");
                resultMap.computeIfAbsent(dy1.getString("parent"), k->new ArrayList<>(10)).add(node1);
            }
        });
        if (notOnlyCategory) {
            // Every template row of each chosen group becomes its own node with the template id;
            // every id here is a key of allTemplateGpMap, so the lookup always finds a list.
            List<DynamicObject> collect = tmptpls.stream().flatMap(e -> allTemplateGpMap.get(e).stream()).collect(Collectors.toList());
            for (DynamicObject dy : collect) {
                TreeNode node = new TreeNode(dy.getString("templatecatalog.id"), dy.getString("id"), TreeBuilderUtils.getShowText(params.getShowTypeEnum(), dy));
                node.setLongText(dy.getString("number") + " " + dy.getString("name"));
                node.setData("emr_templateentity");
                resultMap.computeIfAbsent(dy.getString("templatecatalog.id"), k->new ArrayList<>(10)).add(node);
            }
        }
        return resultMap;
    }

    /**
     * Full permission gives cs, or every catalog when cs is null or empty; otherwise only the
     * granted catalogs and their subtrees, without ancestors and regardless of cs.
     */
    protected Collection<Long> getCategoryEdit(boolean hasAllPerm, Collection<Long> cs) {
        Set<Long> tmpcates = new HashSet<>(16);
        if (hasAllPerm) {
            tmpcates.addAll(CollectionUtils.isEmpty(cs)? allCateMap.keySet():cs);
        } else {
            if (!cateMap.isEmpty()) {
                Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal()+"", Collections.emptyList());
                perms.forEach(cid->{
                    iteratorDownCate(ctparentMap, cid, child->tmpcates.add(child));
                });
            }
        }
        return tmpcates;
    }

    /**
     * Full permission gives tpList, or every group when tpList is empty. Otherwise a non-empty
     * tpList is narrowed to the groups granted directly or lying under a granted catalog subtree,
     * and an empty one yields the union of those two sources.
     */
    protected Collection<Long> getTemplateEdit(boolean hasAllPerm, Collection<Long> tpList) {
        Set<Long> tmps;
        if (hasAllPerm) {
            tmps = new HashSet<>(CollectionUtils.isEmpty(tpList) ? allTemplateGpMap.keySet(): tpList);
        } else if (CollectionUtils.isNotEmpty(tpList)) {//返回值不为空， 有个模板的权限。此时需要被剔除的权限应该是 未在范围内的权限。
            // ts starts as the candidates and is whittled down to the ungranted ones; for example,
            // candidates {10, 11, 12}, a direct grant of {10} and a granted catalog holding 11
            // leave ts as {12}, so the result is {10, 11}.
            HashSet<Long> ts = new HashSet<>(tpList);
            Collection<Long> tperms = tmpGpMap.getOrDefault(_ctx.getDataPermType().getVal()+"", Collections.emptyList());
            if (CollectionUtils.isNotEmpty(tperms)) {
                ts.removeAll(tperms);//剩下未被点选， 只是通过目录获取得权限，
            }
            if (!ts.isEmpty() && !cateMap.isEmpty()) {
                Collection<Long> cperms = cateMap.getOrDefault(_ctx.getDataPermType().getVal()+"", Collections.emptyList());
                cperms.forEach(cid->{
                    iteratorDownCate(ctparentMap, cid, child-> {
                        Collection<Long> templates = allTemplateCateMap.get(child);
                        if (templates != null) {
                            ts.removeAll(templates);
                            if (ts.isEmpty()) {
                                // This return ends only the callback for the current catalog, and
                                // the walk continues through the rest of the subtree.
                                return;
                            }
                        }
                    });
                });
            }
            tmps = new HashSet<>(tpList);
            //去除
            if (!ts.isEmpty()) {
                tmps.removeAll(ts);
            }
        } else {
            tmps = new HashSet<>(16);
            Collection<Long> tperms = tmpGpMap.getOrDefault(_ctx.getDataPermType().getVal()+"", Collections.emptyList());
            if (CollectionUtils.isNotEmpty(tperms)) {
                tmps.addAll(tperms);
            }
            if (!cateMap.isEmpty()) {
                Collection<Long> cperms = cateMap.getOrDefault(_ctx.getDataPermType().getVal()+"", Collections.emptyList());
                cperms.forEach(cid->{
                    iteratorDownCate(ctparentMap, cid, child-> {
                        Collection<Long> templates = allTemplateCateMap.get(child);
                        if (templates != null) {
                            tmps.addAll(templates);
                        }
                    });
                });
            }
        }
        return tmps;
    }

    /**
     * Full permission gives every group, or the groups under the subtrees of the given catalogs.
     * Without it, the result holds the directly granted groups plus the groups under each granted
     * catalog subtree.
     */
    protected Collection<Long> getTemplateList(boolean hasAllPerm, Collection<Long> cateIds) {
        Set<Long> tmptpls = new HashSet<>(16);
        if (hasAllPerm) {
           if (CollectionUtils.isEmpty(cateIds)) {
               tmptpls.addAll(allTemplateGpMap.keySet());
           } else {
               for (Long cateId : cateIds) {
                   iteratorDownCate(ctparentMap, cateId, child->{
                       Collection<Long> templates = allTemplateCateMap.get(child);
                       if (templates != null) {
                           tmptpls.addAll(templates);
                       }
                   });
               }
           }
        } else {
            if (CollectionUtils.isEmpty(cateIds)) {
                if (!tmpGpMap.isEmpty()) {
                    Collection<Long> perms = tmpGpMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
                    tmptpls.addAll(perms);
                }
                if (!cateMap.isEmpty()) {
                    Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
                    perms.forEach(cateId -> {
                        iteratorDownCate(ctparentMap, cateId, child->{
                            Collection<Long> templates = allTemplateCateMap.get(child);
                            if (templates != null) {
                                tmptpls.addAll(templates);
                            }
                        });
                    });
                }
            } else {
                if (!tmpGpMap.isEmpty()) {
                    Collection<Long> perms = tmpGpMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
                    cateIds.forEach(cateId->{
                        Set<Long> templates = allTemplateCateMap.get(cateId);
                        if (templates != null) {
                            templates.stream().filter(perms::contains).forEach(tmptpls::add);
                        }
                    });
                    tmptpls.addAll(perms);
                }
                if (!cateMap.isEmpty()) {
                    Collection<Long> perms = cateMap.getOrDefault(_ctx.getDataPermType().getVal() + "", Collections.emptyList());
                    perms.forEach(cateId -> {
                        iteratorDownCate(ctparentMap, cateId, child->{
                            Collection<Long> templates = allTemplateCateMap.get(child);
                            if (templates != null) {
                                tmptpls.addAll(templates);
                            }
                        });
                    });
                }
            }
        }

        return tmptpls;
    }

    /**
     * 授权对象的所有成员id
     */
    public Collection<Long> getAllMemberIds() {
        // Reads group and catalog pairs of templates with no filter, so the groups of every model
        // come back; the set keeps each group once even when it spans catalogs.
        Set<Long> groupIds = new HashSet<>(16);
        //distinct 可以去重
        try (DataSet rows = QueryServiceHelper.queryDataSet("querytpl",
                "emr_templateentity", "group,templatecatalog", null, null, -1).distinct()) {
            while (rows.hasNext()) {
                groupIds.add(rows.next().getLong("group"));
            }
        }
        return groupIds;
    }
}
