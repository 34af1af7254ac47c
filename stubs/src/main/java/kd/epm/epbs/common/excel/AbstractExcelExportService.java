// Stand-in for the host platform: writes paged data to xlsx files: pages of getPageSize() rows,
// getPerSheetMaxDataPages() pages a sheet, getMaxSheetSize() sheets a file; each file goes to the temp file cache.
package kd.epm.epbs.common.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

import kd.bos.cache.CacheFactory;
import kd.epm.epbs.common.thread.ThreadPoolService;

public abstract class AbstractExcelExportService<T> {
    private Consumer<Object> taskConsumer;
    private Supplier<Boolean> isTaskStop;

    public abstract Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook workbook);

    /** Writes the header rows and returns their number (the first data row). */
    public abstract int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle);

    public abstract void setRowData(SXSSFSheet sheet, int rowIndex, T data, Map<String, XSSFCellStyle> allCellStyle);

    /** The rows of a page, pages counted from 1. */
    public abstract List<T> getPageData(int page);

    public abstract int getPerSheetMaxDataPages();

    public abstract int getPageSize();

    public abstract int getTotalCount();

    public abstract ThreadPoolService getExportThreadPoolService();

    public abstract String getFileName(int i, boolean isMultiFile);

    public abstract String getSheetName(int i);

    public int getMaxSheetSize() {
        return Integer.MAX_VALUE;
    }

    public void configSheet(SXSSFSheet sheet) {
    }

    /** Called after the last data row of the export. */
    public void setLastRowData(SXSSFSheet sheet, int rowIndex, Map<String, XSSFCellStyle> allCellStyle) {
    }

    public void setTaskConsumer(Consumer<Object> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public void setIsTaskStop(Supplier<Boolean> isTaskStop) {
        this.isTaskStop = isTaskStop;
    }

    protected boolean isStop() {
        return isTaskStop != null && Boolean.TRUE.equals(isTaskStop.get());
    }

    public int getTotalPages(int total, int pageSize) {
        return pageSize <= 0 ? 0 : (total + pageSize - 1) / pageSize;
    }

    public SXSSFRow getOrCreateRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    public SXSSFCell getCell(SXSSFRow row, int colIndex, XSSFCellStyle style) {
        SXSSFCell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /** Writes everything and returns the URLs of the files. */
    public List<String> exportExcel() {
        int total = getTotalCount();
        int pages = getTotalPages(total, getPageSize());
        int perSheet = Math.max(1, getPerSheetMaxDataPages());
        int sheets = Math.max(1, getTotalPages(pages, perSheet));
        int perFile = Math.max(1, getMaxSheetSize());
        int files = getTotalPages(sheets, perFile);
        List<String> urls = new ArrayList<>(files);
        int page = 1;
        int written = 0;
        for (int f = 0; f < files && !isStop(); f++) {
            SXSSFWorkbook wb = new SXSSFWorkbook(1000);
            try {
                Map<String, XSSFCellStyle> styles = getAllCellStyle(wb);
                for (int s = 0; s < perFile && f * perFile + s < sheets && !isStop(); s++) {
                    SXSSFSheet sheet = wb.createSheet(getSheetName(s));
                    configSheet(sheet);
                    int rowIndex = setHeader(sheet, styles);
                    for (int p = 0; p < perSheet && page <= pages && !isStop(); p++, page++) {
                        List<T> rows = getPageData(page);
                        for (T row : rows) {
                            if (written >= total) {
                                break;
                            }
                            setRowData(sheet, rowIndex++, row, styles);
                            written++;
                        }
                        progress(page * 100 / Math.max(1, pages));
                    }
                    if (page > pages) {
                        setLastRowData(sheet, rowIndex, styles);
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                wb.write(out);
                urls.add(CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(getFileName(f, files > 1), out.toByteArray(), 7200));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                wb.dispose();
            }
        }
        progress(100);
        return urls;
    }

    private void progress(int percent) {
        if (taskConsumer != null) {
            taskConsumer.accept(Math.min(100, percent));
        }
    }
}
