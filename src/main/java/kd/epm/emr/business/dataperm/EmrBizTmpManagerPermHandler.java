/*
 * Collects data-permission members for template management and widens catalog grants through the
 * catalog tree. beforeCollect fills two maps: cateMap, from catalog id to its permission keys, and
 * res, from key to all other member ids. afterCollect must come after the last beforeCollect call,
 * and the context type picks its strategy. Type 1 lists catalogs with their ancestors, type 2
 * gives catalogs with their descendants, and types 3 and 4 give the template groups inside catalog
 * subtrees. The tree is read from the dot-separated longnumber, where "01.02" has descendants
 * matching "01.02.%". Results go into res under the context's permission-type value as text.
 */
package kd.epm.emr.business.dataperm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

/**
 * 模板内务管理模板查询、及模板分类
 *
 */
public class EmrBizTmpManagerPermHandler implements IBizDataPermHandler<EmrBizPermContext> {
	private EmrBizPermContext _ctx;

	/**
	 * Catalog id to the permission keys that granted it; its key set is the root list for every
	 * tree lookup.
	 */
	Map<Long, Collection<String>> cateMap = new HashMap<>(16);
	/**
	 * Permission key to granted member ids; the strategies add to it or replace entries under the
	 * permission-type key.
	 */
	Map<String, Collection<Long>> res = new HashMap<>(16);

	@Override
	public void setContext(EmrBizPermContext _ctx) {
		this._ctx = _ctx;
	}

	@Override
	public void beforeCollect(String key, DataPermMemItem item) {
		if (item.getEntityNumber().equals("emr_templatecatalog")) {
			cateMap.computeIfAbsent(item.getMemId(), k -> new HashSet<>(16)).add(key);
		} else {
			res.computeIfAbsent(key, k -> new HashSet<>(16)).add(item.getMemId());
		}
	}

	@Override
	public Map<String, Collection<Long>> afterCollect(boolean hasAllPerm) {
		// A type outside 1 to 4 returns only the direct grants, leaving catalog grants out.
		if (_ctx.getType() == 1) {
			return getCategoryList();
		} else if (_ctx.getType() == 2) {
			return getCategoryEdit();
		} else if (_ctx.getType() == 3) {
			return getTemplateEdit();
		} else if (_ctx.getType() == 4) {
			return getTemplateEdit();
		}
		return res;
	}

	/**
	 * 分类列表
	 *
	 * @return
	 */
	protected Map<String, Collection<Long>> getCategoryList() {
		//若配置到终层级，那么也需要查询上级层级的模板目录
		Set<Long> temps = new HashSet<>(cateMap.keySet());
		// Catalogs that hold templates of directly granted groups also join temps, so the path to
		// those groups can be listed.
		if (!res.isEmpty()) {
			// 查询组对应的全部模版分类
			Set<Long> collect = res.values().stream().flatMap(e -> e.stream()).collect(Collectors.toSet());
			DataSet rows = QueryServiceHelper.queryDataSet("querycate",
					"emr_templateentity", "templatecatalog", new QFilter("group","in",collect).toArray(), null, -1).distinct();
			try {
				while (rows.hasNext()) {
					temps.add(rows.next().getLong("templatecatalog"));
				}
			} finally {
				rows.close();
			}
		}
		Set<String> tempNums = new HashSet<>(16);
		Set<String> containChildNums = new HashSet<>(16);
		DataSet rows = QueryServiceHelper.queryDataSet("querycate2",
				"emr_templatecatalog", "id,longnumber", new QFilter("id", "in", temps).toArray(), null, -1).distinct();
		try {
			while (rows.hasNext()) {
				Row next = rows.next();
				String longnumber = next.getString("longnumber");
				// Only directly granted catalogs also open their subtrees; catalogs reached
				// through group templates add their ancestors only.
				if (cateMap.containsKey(next.getLong("id"))) {
					containChildNums.add(longnumber);
				}
				// Each segment of longnumber is an ancestor's number; for example, "01.02.03" adds
				// 01, 02 and 03, so the "number in" filter later finds 01, 02 and 03.
				for (String numb : longnumber.split("\\.")) {
					tempNums.add(numb);
				}
			}
		} finally {
			rows.close();
		}
		// 获取上级的全部目录
		QFilter qf = new QFilter("model", "=", _ctx.getModelId());
		QFilter qf2 = new QFilter("number", "in", tempNums);
		// Matches catalogs of this model whose number is one of the segments or that sit below a
		// directly granted catalog.
		containChildNums.forEach(e -> qf2.or(new QFilter("longnumber", "like", e + ".%")));
		qf.and(qf2);
		rows = QueryServiceHelper.queryDataSet("querycate3",
				"emr_templatecatalog", "id", qf.toArray(), null, -1).distinct();
		try {
			while (rows.hasNext()) {
				temps.add(rows.next().getLong("id"));
			}
		} finally {
			rows.close();
		}
		// Replaces any ids res held under this key with the whole widened catalog set.
		res.put(_ctx.getDataPermType().getVal() + "", temps);
		return res;
	}

	/**
	 * 分类编辑
	 *
	 * @return
	 */
	protected Map<String, Collection<Long>> getCategoryEdit() {
		// 分类编辑
		Set<Long> cateIds = new HashSet<>(cateMap.keySet());
		// With no granted catalogs, an empty set is stored under the key.
		if (!cateIds.isEmpty()) {
			// 查询全部子级的分类
			Set<String> containChildNums = new HashSet<>(16);
			DataSet rows = QueryServiceHelper.queryDataSet("querycate2",
					"emr_templatecatalog", "id,longnumber", new QFilter("id", "in", cateMap.keySet()).toArray(), null, -1).distinct();
			try {
				while (rows.hasNext()) {
					Row next = rows.next();
					containChildNums.add(next.getString("longnumber"));
				}
			} finally {
				rows.close();
			}
			if (!containChildNums.isEmpty()) {
				QFilter qf = new QFilter("model", "=", _ctx.getModelId());
				QFilter qf2 = null;
				for (String e : containChildNums) {
					// The like filters are OR-chained, so a catalog under any root matches; roots
					// "01" and "03" give longnumber like "01.%" or "03.%".
					qf2 = qf2 == null ? new QFilter("longnumber", "like", e + ".%") : qf2.or("longnumber", "like", e + ".%");
				}
				qf.and(qf2);
				rows = QueryServiceHelper.queryDataSet("querycate3",
						"emr_templatecatalog", "id", qf.toArray(), null, -1).distinct();
				try {
					while (rows.hasNext()) {
						cateIds.add(rows.next().getLong("id"));
					}
				} finally {
					rows.close();
				}
			}
		}
		res.put(_ctx.getDataPermType().getVal() + "", cateIds);
		return res;
	}

	/**
	 * 模板查询(编辑)
	 *
	 * @return
	 */
	protected Map<String, Collection<Long>> getTemplateEdit() {
		// 模板编辑
		// 找出符合要求的模板分类的全部子级

		DataSet rows;
		Set<String> containChildNums = new HashSet<>(16);
		// Longnumbers of the granted catalogs act as roots whose subtrees are searched.
		if (!cateMap.isEmpty()) {
			rows = QueryServiceHelper.queryDataSet("querycate2",
					"emr_templatecatalog", "id,longnumber", new QFilter("id","in",cateMap.keySet()).toArray(), null, -1).distinct();
			try {
				while (rows.hasNext()) {
					Row next = rows.next();
					containChildNums.add(next.getString("longnumber"));
				}
			} finally {
				rows.close();
			}
		}
		// With no granted catalogs, res goes back as beforeCollect left it.
		if (!containChildNums.isEmpty()) {
			QFilter qf = new QFilter("model", "=", _ctx.getModelId());
			QFilter qf2 = null;
			for (String e : containChildNums) {
				if (qf2 == null) {
					qf2 = new QFilter("longnumber", "like", e + ".%");
				} else {
					qf2.or("longnumber", "like", e + ".%");
				}
			}
			qf.and(qf2);

			// Starts from the granted catalogs, so templates placed directly in them count as well
			// as those in descendants.
			Set<Long> cateIds = new HashSet<>(cateMap.keySet());

			DataSet rows2 = QueryServiceHelper.queryDataSet("querycate3",
					"emr_templatecatalog", "id", qf.toArray(), null, -1).distinct();
			try {
				while (rows2.hasNext()) {
					cateIds.add(rows2.next().getLong("id"));
				}
			} finally {
				rows2.close();
			}

			// If res already holds a set under this key, the template groups are added to it, so
			// those ids are kept.
			Collection<Long> tmplIds = res.computeIfAbsent(_ctx.getDataPermType().getVal() + "", k -> new HashSet<>(16));

			// 查询分类下全部组
			DataSet rows3 = QueryServiceHelper.queryDataSet("querytpl",
					"emr_templateentity", "id,group,templatecatalog", new QFilter("templatecatalog", "in", cateIds).toArray(), null, -1).distinct();
			try {
				while (rows3.hasNext()) {
					tmplIds.add((rows3.next()).getLong("group"));
				}
			} finally {
				rows3.close();
			}
			res.put(_ctx.getDataPermType().getVal() + "", tmplIds);
		}
		return res;
	}

	protected Map<String, Collection<Long>> getTemplateList() {
		Set<Long> cateIds = new HashSet<>(cateMap.keySet());
		if (!cateMap.isEmpty()) {
			Set<String> containChildNums = new HashSet<>(16);
			DataSet rows = QueryServiceHelper.queryDataSet("querycate2",
					"emr_templatecatalog", "id,longnumber", new QFilter("id","in",cateMap.keySet()).toArray(), null, -1).distinct();
			try {
				while (rows.hasNext()) {
					Row next = rows.next();
					containChildNums.add(next.getString("longnumber"));
				}
			} finally {
				rows.close();
			}

			QFilter qf = new QFilter("model", "=", _ctx.getModelId());
			QFilter qf2 = new QFilter("1","=",1);
			qf.and(qf2);
			containChildNums.forEach(e->{
				qf2.or(new QFilter("longnumber","like",e + ".%"));
			});
			DataSet rows2 = QueryServiceHelper.queryDataSet("querycate3",
					"emr_templatecatalog", "id", qf.toArray(), null, -1).distinct();
			try {
				while (rows2.hasNext()) {
					cateIds.add(rows2.next().getLong("id"));
				}
			} finally {
				rows2.close();
			}
		}
		res.put(_ctx.getDataPermType().getVal() + "", cateIds);
		return res;
	}

	@Override
	public Collection<Long> getAllMemberIds() {
		// Returns every distinct group id found in emr_templateentity, without any filter.
		Set<Long> groupIds = new HashSet<>(16);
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
