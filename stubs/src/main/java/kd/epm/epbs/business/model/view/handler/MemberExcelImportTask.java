// Stand-in for the host platform: the scheduled member import from an Excel file: params modelId, dimensionId, viewId and filePath
// (first sheet; its first row holds the column keys such as number, name, parent.number).
package kd.epm.epbs.business.model.view.handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MemberExcelImportTask extends AbstractTask {
    protected SaveMemberContext getSaveMemberContext(Long modelId, Long dimensionId, Long viewId) {
        return new SaveMemberContext(EpbsModelCacheHelper.get(modelId), dimensionId, viewId);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        SaveMemberContext ctx = getSaveMemberContext(toLong(params.get("modelId")), toLong(params.get("dimensionId")),
                toLong(params.get("viewId")));
        WorkBookData data = read(String.valueOf(params.get("filePath")));
        new MemberExcelImportHandler(ctx).execute(data);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", data.getValidResult().isOk());
        result.put("errors", data.getValidResult().getValidResultMap());
        feedbackCustomdata(result);
        feedbackProgress(100);
    }

    private static Long toLong(Object v) {
        return v == null ? null : Long.valueOf(v.toString());
    }

    private static WorkBookData read(String path) {
        DataFormatter fmt = new DataFormatter();
        try (InputStream in = new FileInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> head = new LinkedHashMap<>();
            List<Map<Integer, String>> rows = new ArrayList<>();
            for (Row r : sheet) {
                if (r.getRowNum() == 0) {
                    for (Cell c : r) {
                        head.put(fmt.formatCellValue(c).trim(), c.getColumnIndex());
                    }
                    continue;
                }
                Map<Integer, String> row = new LinkedHashMap<>();
                for (Cell c : r) {
                    String v = fmt.formatCellValue(c);
                    if (!v.isEmpty()) {
                        row.put(c.getColumnIndex(), v);
                    }
                }
                rows.add(row);
            }
            WorkBookData data = new WorkBookData();
            data.setHeadIndexMap(head);
            data.setRows(rows);
            return data;
        } catch (IOException e) {
            throw new KDBizException(path + ": " + e.getMessage());
        }
    }
}
