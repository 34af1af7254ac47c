/*
 * Answers a member-picker request for one dimension with a paged, filtered list of its members,
 * the column headers for that list and the dimension's non-leaf members for a navigation tree. The
 * dimension record gives the name of the member entity, and every later query runs against that
 * entity. The row query and the count use the same filter array, so the total and the page always
 * describe the same set of members.
 */
package kd.epm.emr.business.ai.chatbi.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.ai.chatbi.DimensionMembersResult;
import kd.epm.emr.business.ai.chatbi.QueryDimensionMembersParam;

public class EmrAiBdService {

    private static final Log logger = LogFactory.getLog(EmrAiBdService.class);

    public DimensionMembersResult queryDimensionMembers(QueryDimensionMembersParam param) {
        // A missing parameter or dimension id gives null rather than an empty result, so callers
        // must check for null.
        if (param == null || param.getBaseId() == null) {
            return null;
        }

        // start is a 1-based page number and length is the page size, so missing values mean the
        // first page of 10 rows.
        int start = param.getStart() != null ? param.getStart() : 1;
        int length = param.getLength() != null ? param.getLength() : 10;
        String filter = param.getFilter() != null ? param.getFilter() : "";
        String selectedNodeId = param.getSelectedNodeId() != null ? param.getSelectedNodeId() : "";

        long baseId = param.getBaseId();

        DynamicObject dimObj = QueryServiceHelper.queryOne("emr_dimension",
            "id,number,name,membermodel",
            new QFilter[]{new QFilter("id", "=", baseId)});
        // An unknown dimension id also yields null, before any member entity is queried.
        if (dimObj == null) {
            return null;
        }

        String entityName = dimObj.getString("membermodel");
        String title = ResManager.loadKDString("选择成员", "EmrAiBdService_2", "epm-emr-business");

        List<QFilter> rowFilterList = new ArrayList<>();
        rowFilterList.add(new QFilter("dimension", "=", baseId));

        // selectedNodeId must be a numeric member id; Long.parseLong throws NumberFormatException
        // for any other non-empty text. Only direct children of that node are listed, not deeper
        // descendants.
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            rowFilterList.add(new QFilter("parent", "=", Long.parseLong(selectedNodeId)));
        }

        // The search text matches members whose number or name contains it anywhere, combined by
        // AND with the dimension and parent filters.
        if (StringUtils.isNotEmpty(filter)) {
            QFilter likeFilter = new QFilter("number", "like", "%" + filter + "%")
                .or(new QFilter("name", "like", "%" + filter + "%"));
            rowFilterList.add(likeFilter);
        }

        QFilter[] rowFilters = rowFilterList.toArray(new QFilter[0]);

        // The total counts all matching members, not just the returned page, so the caller can
        // work out the page count.
        int total = ORM.create().count("", entityName, rowFilters);

        // Converts the page number to a row offset: start 3 with length 10 skips 20 rows and
        // returns rows 21 to 30.
        int offset = (start - 1) * length;
        List<DimensionMembersResult.RowItem> rows = new ArrayList<>();

        // Rows are ordered by dseq so that pages do not overlap; the data set is closed by
        // try-with-resources even if reading a row fails.
        try (DataSet dataSet = ORM.create().queryDataSet(
                "EmrAiBdService.queryDimensionMembers",
                entityName,
                "id,number,name",
                rowFilters,
                "dseq",
                offset,
                length)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                rows.add(new DimensionMembersResult.RowItem(
                    String.valueOf(row.getLong("id")),
                    row.getString("number"),
                    row.getString("name")
                ));
            }
        }

        List<DimensionMembersResult.ColumnInfo> columns = new ArrayList<>(2);
        columns.add(new DimensionMembersResult.ColumnInfo(
            ResManager.loadKDString("编码", "EmrAiBdService_3", "epm-emr-business"), "number"));
        columns.add(new DimensionMembersResult.ColumnInfo(
            ResManager.loadKDString("名称", "EmrAiBdService_4", "epm-emr-business"), "name"));

        // The tree ignores both the search text and the selected node, so it stays the same while
        // the user pages or filters. It holds only non-leaf members, sorted by level and then
        // dseq.
        QFilter treeFilter = new QFilter("dimension", "=", baseId)
            .and(new QFilter("isleaf", "=", false));
        DynamicObjectCollection treeDocs = QueryServiceHelper.query(entityName,
            "id,number,name,parent.id", treeFilter.toArray(), "level,dseq");

        List<DimensionMembersResult.TreeNode> tree = new ArrayList<>();
        for (DynamicObject doc : treeDocs) {
            long parentId = doc.getLong("parent.id");
            tree.add(new DimensionMembersResult.TreeNode(
                String.valueOf(doc.getLong("id")),
                doc.getString("name"),
                doc.getString("number"),
                parentId != 0 ? String.valueOf(parentId) : ""
            ));
        }

        DimensionMembersResult.DimensionMembersData data = new DimensionMembersResult.DimensionMembersData();
        data.setTitle(title);
        data.setTotal(total);
        data.setColumns(columns);
        data.setRows(rows);
        data.setTree(tree);

        DimensionMembersResult result = new DimensionMembersResult();
        result.setData(data);
        return result;
    }
}
