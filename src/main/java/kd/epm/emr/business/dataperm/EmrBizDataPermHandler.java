/*
 * Gathers data-permission members by permission key and turns template-catalog grants into
 * template group ids. beforeCollect splits each item: catalog members go into cateMap, keyed by
 * catalog id, and all other members go straight into res, keyed by permission key. afterCollect
 * reads what beforeCollect filled, so it must run after the last beforeCollect call. It queries
 * emr_templateentity for templates in those catalogs and adds each template's group under every
 * key that granted its catalog.
 */
package kd.epm.emr.business.dataperm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public class EmrBizDataPermHandler implements IBizDataPermHandler<BizPermContext> {
	private BizPermContext _ctx;

	/**
	 * Catalog id to the permission keys that granted it, so a query row's catalog can be traced
	 * back to its keys.
	 */
	Map<Long,Collection<String>> cateMap = new HashMap<>(16);
	Map<String,Collection<Long>> res=new HashMap<>(16);

	@Override
	public void setContext(BizPermContext _ctx) {
		this._ctx = _ctx;
	}

	@Override
	public void beforeCollect(String key, DataPermMemItem item) {
		if (item.getEntityNumber().equals("emr_templatecatalog")) {
			cateMap.computeIfAbsent(item.getMemId(),k->new HashSet<>(16)).add(key);
		}else {
			res.computeIfAbsent(key,k-> new HashSet<>(16)).add(item.getMemId());
		}
	}


	@Override
	public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
		if (cateMap.isEmpty()) {
			return res;
		}
		DataSet rows = QueryServiceHelper.queryDataSet("querytpl",
				"emr_templateentity", "group,templatecatalog", new QFilter("templatecatalog", "in", cateMap.keySet()).toArray(), null, -1).distinct();
		try {
			while (rows.hasNext()) {
				Row next = rows.next();
				cateMap.get(next.getLong("templatecatalog")).forEach(permv->{
					res.computeIfAbsent(permv,k->new HashSet<>(16)).add(next.getLong("group"));
				});
			}
		} finally {
			rows.close();
		}
		// Catalogs are now resolved; a repeat afterCollect skips the query and returns res as it
		// stands.
		cateMap = Collections.emptyMap();
		return res;
	}

	@Override
	public Collection<Long> getAllMemberIds() {
		Set<Long> groupIds=new HashSet<>(16);
		DataSet rows = QueryServiceHelper.queryDataSet("querytpl",
				"emr_templateentity", "group,templatecatalog", null, null, -1).distinct();
		try {
			while (rows.hasNext()) {
				Row next = rows.next();
				groupIds.add(next.getLong("group"));
			}
		} finally {
			rows.close();
		}
		return groupIds;
	}
}
