/*
 * Builds one or more spreadsheet files from a batch of report sheets, then records each file as an
 * export result and can bundle them all into one zip. beforeExport loads template and report rows
 * in bulk. exportSingleReport then renders each sheet through the parse, float, refresh, formula
 * and lock steps. When hasHigVersionGC is true, sheets run as parallel tasks and are saved as temp
 * files that generateOneFile later reopens and merges; otherwise sheets run inline and merge into
 * a shared SXSSFWorkbook. The fields gcWorkbook, sxssfWorkbook, styleMap and curWorkBookCellSize
 * hold per-file merge state and are reset after each file. afterExport zips, saves and closes the
 * task, and stop() raises a flag that the loops check.
 */
package kd.epm.emr.business.report.service;

import com.grapecity.documents.excel.IWorkbook;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.epm.emr.business.report.cache.NoPluginCache;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportResult;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.OneReportSheetVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.export.helper.GCExcelHelper;
import kd.epm.emr.business.report.export.helper.POIWorkbookMerger;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.report.export.service.FileNameGeneratorService;
import kd.epm.emr.business.report.export.service.ToZipCompressor;
import kd.epm.emr.business.report.formula.ExcelFormulaHandleService;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.IReportLog;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.impl.AutoFloatServiceImpl;
import kd.epm.emr.business.report.impl.ReportDataRefreshServiceImpl;
import kd.epm.emr.business.spread.EmrSpreadUtils;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.sheet.CellLimitExceededException;
import kd.epm.emr.common.spread.sheet.FloatingDataOverflowException;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports reports into multiple files and packages them into a zip when needed.
 */
public class MultiFileExportService implements IReportConstant, IReportExportConstant, IReportLog {

	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
			MultiFileExportService.class);

	/**
	 * Input files, each holding the sheet VOs that go into it; both exportReport and
	 * generateOneFile walk this list.
	 */
	private List<OneFileVO> oneFileVOList;
	/**
	 * File path of every result added through addExportResults; packaging clears it and leaves
	 * only the zip path.
	 */
	private List<String> fileUrls;
	/**
	 * Receives the stop flag and a progress value. updateProgress calls it directly, so it must be
	 * set before exportReport starts.
	 */
	private BiConsumer<AtomicBoolean, Integer> progress;
	private int totalReport;
	/**
	 * Incremented in exportSingleReport's finally block, so it counts failed sheets as well as
	 * exported ones.
	 */
	private AtomicInteger completeReport;
	private AtomicBoolean isStop;
	private List<ExportResult> exportResults;

	/**
	 * Taken from the first OneFileVO; it stays null for an empty list, and then afterExport skips
	 * ending the task.
	 */
	private ExportContext exportContext;
	private String zipFileName;
	private ToZipCompressor toZipCompressor;
	/**
	 * Rows keyed by template or report id. beforeExport replaces both maps, and afterExport clears
	 * them.
	 */
	public Map<Long, DynamicObject> templateRowMap;
	public Map<Long, DynamicObject> reportRowMap;

	/**
	 * Sheets whose export failed; the success count is completeReport minus this size.
	 */
	private List<OneReportSheetVO> notExportReports;
	/**
	 * Maps a unique temp file name to the temp file URL returned by uploadFile.
	 */
	protected Map<String,String> sheet2UrlMap;

	/**
	 * Maps a requested temp name to the unique name generated for it, so getTempFileUrl can find
	 * the upload later.
	 */
	private Map<String,String> nameMap;

	/**
	 * Style cache shared across POIWorkbookMerger calls within one output file; cleared per file.
	 */
	private Map<String, Short> styleMap;
	/**
	 * Cells accumulated in the GCExcel workbook being merged, compared against the whole-table
	 * export limit.
	 */
	private int curWorkBookCellSize = 0;
	/**
	 * GCExcel workbook currently being assembled or waiting to be merged into sxssfWorkbook.
	 */
	private Workbook gcWorkbook;
	private SXSSFWorkbook sxssfWorkbook;
	private FileNameGeneratorService generatorService;
	private List<Long> generatedFileIds;

	/**
	 * Lazily cached result of GCExcelHelper.isV7GCExcel.
	 */
	private AtomicBoolean higVersionGC;



	public MultiFileExportService(List<OneFileVO> oneFileVOList) {
		this.oneFileVOList = oneFileVOList;
		this.fileUrls = new ArrayList<>(16);
		this.totalReport = ExportTaskHelper.getTotalReport(oneFileVOList);
		this.completeReport = new AtomicInteger(0);
		this.isStop = new AtomicBoolean(false);
		this.exportResults = new ArrayList<>(16);
		// With an empty list, exportContext stays null and no total is set on it.
		if (CollectionUtils.isNotEmpty(oneFileVOList)){
			this.exportContext = oneFileVOList.get(0).getExportContext();
			exportContext.setTotalReport(totalReport);
		}

		this.templateRowMap = new ConcurrentHashMap<>(16);
		this.reportRowMap = new ConcurrentHashMap<>(16);
		this.notExportReports = new ArrayList<>(16);
		this.sheet2UrlMap = new ConcurrentHashMap<>(16);
		this.styleMap = new HashMap<>(16);
		this.generatorService = new FileNameGeneratorService();
		this.nameMap = new HashMap<>(16);
		this.generatedFileIds = new ArrayList<>(16);
	}

	public Workbook getGCWorkBook() {
		return gcWorkbook;
	}

	public SXSSFWorkbook getSxssfWorkbook() {
		return sxssfWorkbook;
	}

	public Map<String, Short> getStyleMap() {
		return styleMap;
	}

	public int getCurWorkBookCellSize() {
		return curWorkBookCellSize;
	}

	public void setCurWorkBookCellSize(int curWorkBookCellSize) {
		this.curWorkBookCellSize = curWorkBookCellSize;
	}

	public void addCellSize(int size){
		this.curWorkBookCellSize += size;
	}

	/**
	 * 生成唯一文件名，并且返回
	 */
	public synchronized String generateUniqueFileName(String fileName) {

		// Synchronized because parallel sheet tasks call it and nameMap is a plain HashMap.
		String name = generatorService.generateUniqueName(fileName);

		// Keyed by the requested name, not the unique one, so callers that rebuild the name can
		// resolve the stored file.
		nameMap.put(fileName,name);

		return name;
	}

	public String getTempFileName(String fileName,String sheetName,boolean isOnlyOne){
		// A single-sheet file uses the file name alone; otherwise the sheet name is appended, e.g.
		// "Q1" and "Balance" give "Q1_Balance".
		return isOnlyOne?fileName:String.join("_",fileName,sheetName);
	}

	public String getTempFileUrl(String fileName,String sheetName,boolean isOnlyOne){
		String tempFileName = getTempFileName(fileName, sheetName,isOnlyOne);
		String trueFileName = nameMap.get(tempFileName);
		// Returns "" when no unique name was recorded, meaning the sheet was never uploaded.
		return StringUtils.isBlank(trueFileName) ? "" : sheet2UrlMap.get(trueFileName);
	}


	public void exportReport() {
		try {
			//开始添加页签，然后生成文件，每添加一个页签就更新一下进度
			//先定义好是并行还是串行处理报表页签
			beforeExport();

			List<Runnable> taskList = new ArrayList<>(getTotalReport());
			for (OneFileVO oneFileVO : oneFileVOList) {

				if (isStop().get()) {
					return;
				}
				// A file with exactly one sheet skips merging: the sheet's temp file becomes the
				// file itself.
				boolean isOnlyOne = oneFileVO.getOneReportSheetVOList().size() == 1;
				//高版本GC收集为并行任务，否则同步导出页签
				for (OneReportSheetVO sheetVO : oneFileVO.getOneReportSheetVOList()) {

					// Parallel mode only queues the sheet; the old-GC path renders it immediately
					// on this thread.
					if(hasHigVersionGC()){
						taskList.add(() -> exportSingleReport(oneFileVO.getFileName(),sheetVO,isOnlyOne));
					}else {
						exportSingleReport(oneFileVO.getFileName(),sheetVO,isOnlyOne);
					}

				}

				// Old-GC path: a multi-sheet file has been merged into sxssfWorkbook and is
				// uploaded now. A single-sheet file was saved as a temp file, which
				// generateOneFile turns into a result. If every sheet failed, neither workbook
				// exists and no file is produced.
				if (!hasHigVersionGC()){
					if (getSxssfWorkbook()!=null){
						uploadFile(oneFileVO.getFileName(),null);
					}else if (isOnlyOne){
						generateOneFile(oneFileVO);
					}
				}
			}

			// Waits for all sheet tasks, then assembles the files one by one on this thread, so
			// the shared merge fields are not used concurrently.
			if(CollectionUtils.isNotEmpty(taskList)){
				//先批量执行，然后汇总页签文件生成总文件
				ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_EXPORT_REPORT_SHEET)
						.batchExecute4Await(taskList);
				if (isStop().get()) {
					return;
				}
				long start = System.currentTimeMillis();
				oneFileVOList.forEach(this::generateOneFile);
				logUseTime(log,start,"generateAllFile");
			}


		} catch (Throwable e) {


			// The error is logged and swallowed; the finally block still packages the results and
			// ends the task.
			log.error("MultiFileExportService exportReport:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));

		} finally {
			afterExport();
		}
	}

	/**
	 * Assembles one output file from its sheets' temp files. A single-sheet file is reported as
	 * its existing temp file; multi-sheet files are reopened and merged.
	 */
	public void generateOneFile(OneFileVO oneFileVO){

		boolean isOnlyOne = oneFileVO.getOneReportSheetVOList().size() == 1;
		Set<String> urlSet = new HashSet<>(16);
		long start = System.currentTimeMillis();
		try {
			for (OneReportSheetVO oneReportSheetVO : oneFileVO.getOneReportSheetVOList()) {
				if (isStop().get()){
					return;
				}
				String tempFileUrl = getTempFileUrl(oneFileVO.getFileName(),oneReportSheetVO.getSheetName(),isOnlyOne);
				// A sheet with no stored temp file is skipped here; it failed or was stopped
				// before upload.
				if (StringUtils.isNotBlank(tempFileUrl) && getZipCompressor().getTempFileCache().exists(tempFileUrl)){

					if (isOnlyOne) {
						// Returns before adding the URL to urlSet, so this temp file is not
						// removed in finally and remains the result.
						addExportResults(createExportResult(tempFileUrl,oneFileVO.getFileName()));
						return;
					}

					urlSet.add(tempFileUrl);
					InputStream inputStream = getZipCompressor().getTempFileCache().getInputStream(tempFileUrl);
					Workbook workbook = EmrSpreadUtils.getWorkbook();
					// Counted before the merge so checkGCWorkBookSize sees the sheet being added.
					addCellSize(oneReportSheetVO.getAllCellSize());
					workbook.open(inputStream);
					mergeWorkBook(workbook, oneFileVO.getFileName());
				}else if (hasHigVersionGC() && StringUtils.isNotEmpty(oneReportSheetVO.getLog())){
					getNotExportReports().add(oneReportSheetVO);
				}

			}

			if (getSxssfWorkbook()!=null || getGCWorkBook() != null){
				uploadFile(oneFileVO.getFileName(),null);
			}
		}catch (Exception e){
			log.error("MultiFileExportService do generateOneFile error :" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
		}finally {

			// Resets the per-file merge state so the next file starts empty, and removes the
			// merged sheets' temp files.
			setCurWorkBookCellSize(0);
			styleMap.clear();
			closeWorkBook(sxssfWorkbook);
			sxssfWorkbook = null;
			gcWorkbook = null;
			for (String s : urlSet) {
				getZipCompressor().getTempFileCache().remove(s);
			}
			logUseTime(log,start,String.format("generateOneFile【%s】",oneFileVO.getFileName()));
		}
	}


	public boolean hasHigVersionGC(){
		if(higVersionGC==null){
			// Not synchronized; concurrent first calls compute the same value and either result is
			// kept.
			higVersionGC = new AtomicBoolean(GCExcelHelper.isV7GCExcel());
		}
		return higVersionGC.get();
	}
	public void mergeWorkBook(Workbook workbook,String fileName) {
		long start = System.currentTimeMillis();
		// The first sheet's workbook becomes the base, and later sheets are copied into it.
		if (getGCWorkBook() == null) {
			this.gcWorkbook = workbook;
		} else {
			IWorksheet worksheet = workbook.getWorksheets().get(0);
			if (hasHigVersionGC()) {
				// 通过反射调用 copy，将工作表复制到当前工作簿
				try {
					// copy(IWorkbook) is looked up at runtime; if the call fails, the error is
					// logged and the sheet is not added.
					Method copyMethod = IWorksheet.class.getMethod("copy", IWorkbook.class);
					copyMethod.invoke(worksheet, getGCWorkBook());
				} catch (Exception e) {
					log.info("Invoke GCExcel Workbook copy error");
				}
			}


		}
		// 单元格数量超限或老版本GC时，合并到 SXSSFWorkbook
		if (checkGCWorkBookSize() || !hasHigVersionGC()) {
			setCurWorkBookCellSize(0);
			mergeGCWork2SXSSFWorkBook(fileName);
		}
		logUseTime(log,start,"GCWorkBook mergeWorkBook sheetName :" + workbook.getActiveSheet().getName());

	}

	private boolean checkGCWorkBookSize() {
		// The check is strictly greater than: at a limit of 2,000,000, a count of exactly
		// 2,000,000 does not flush.
		return getCurWorkBookCellSize()
				> ReportParmProvider.getEMR002VO().getWholeTableMaxExportCellSize().intValue();
	}

	public void updateProgress() {
		getProgress().accept(isStop, ExportTaskHelper.getProgress(getTotalReport(), completeReport.get()));
	}

	/**
	 * Renders one sheet. Every exit passes through finally, which counts the sheet and reports
	 * progress.
	 */
	private void exportSingleReport(String fileName,OneReportSheetVO oneReportSheetVO,boolean isOnlyOne) {
		if (isStop().get()){
			return;
		}
		//第一步，获取当前页签数据和spreadjson，还有过滤界面模型
		updateProgress();
		long start = System.currentTimeMillis();

		int allCellSize = 0;
		try {
			// The "data" column feeds the sheet model; the "spreadjson" column builds the GCExcel
			// workbook below.
			ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(getData(oneReportSheetVO, true));
			if (!LongUtil.isvalidLong(oneReportSheetVO.getReportId())){
				//没有报表时，清理模板中浮动区域的表头对象
				FloatLogicHelper.clearHeaderObj4Float(sm);
			}

			// 标记当前为导出场景
			sm.getSheet().setUseExport(true);
			// 设置页面自定义维度
			DomainProvider.loadViewAndPageDimsByQuote(Long.valueOf(oneReportSheetVO.getExportContext().getModelId()),
					Long.valueOf(oneReportSheetVO.getTemplateId()), sm);
			sm.setFilterView(null);
			ReportContext ctx = ReportExportHelper.getReportContext(oneReportSheetVO);
			// 处理列头轴上定义的维度
			SpreadMemberHelper.initSpreadFilter(sm, oneReportSheetVO.getExportContext().getModelId(),
					oneReportSheetVO.getAllPageDimMemberMap(), new HashMap<>());
			sm.transFilterDimMem(DCLogicHelper.getDimsByDimTypes(oneReportSheetVO.getExportContext().getModelId(),
					DimTypeEnum.Year, DimTypeEnum.Period), ctx);

			NoPluginCache pageCache = new NoPluginCache();
			//进行自动浮动逻辑
			AutoFloatServiceImpl autoFloatService = new AutoFloatServiceImpl(sm, ctx, pageCache);

			// This local shadows the field; the field is set only on the old-GC multi-sheet path.
			Workbook gcWorkbook = GCExcelHelper.getWorkBook(getData(oneReportSheetVO, false),
						oneReportSheetVO.getSheetName());



			if (gcWorkbook.getWorksheets() == null || gcWorkbook.getWorksheets().getCount() == 0) {
				throw new KDException("GCExcel WorkBook is empty : " + oneReportSheetVO.getSheetName());
			}

			// The first formula pass runs before the float rows are generated, and formulas are
			// processed again after the data refresh.
			ReportFormulaCalculator reportFormulaCalculator = new ReportFormulaCalculator(ctx, sm, AmountUnitEnum.YUAN,
					gcWorkbook);
			//先给gc表格计算公式的值
			reportFormulaCalculator.doCalculate(false);
			//进行浮动区域生成动态行
			autoFloatService.setGcWorkBook(gcWorkbook);
			autoFloatService.autoFloat();
			//调用数据刷新逻辑获取数据
			ReportDataRefreshServiceImpl reportDataRefreshService = new ReportDataRefreshServiceImpl(false, null);
			reportDataRefreshService.reflesh(sm, null, ctx);
			// 清除无数据的动态行/列
			autoFloatService.clearNoDataRowOrColsForFloat();
			//公式逻辑全部处理，注意：公式处理中有二次计算公式的值
			ExcelFormulaHandleService formulaService = new ExcelFormulaHandleService(sm, gcWorkbook.getActiveSheet());
			formulaService.handleFormulaLogic(true);
			//处理只读不可编辑不可见锁定
			ReportLockService lockService = new ReportLockService(ctx, sm, null);
			lockService.setOnlyNoPerm(true);
			lockService.doLockControl();

			//存储已处理过的单元个数
			allCellSize = sm.getSheet().getMaxColumnCount() * sm.getSheet().getMaxRowCount();

			GCExcelHelper.batchUpdateCellVal(gcWorkbook.getActiveSheet(), ReportExportHelper.getCellVal4DataArea(sm));

			// Returning here still runs finally, so a stopped sheet is counted but not saved.
			if (isStop.get()){
				return;
			}
			log.info("sheetName【" + oneReportSheetVO.getSheetName() + "】RowCol："+ sm.getSheet().getMaxRowCount() + "&" + sm.getSheet().getMaxColumnCount() );

			// This branch runs only on the calling thread, because the old-GC path never queues
			// tasks.
			if (!hasHigVersionGC() && !isOnlyOne){
				// 仅老版本：合并到 SXSSFWorkbook
				this.gcWorkbook = gcWorkbook;
				if (!mergeGCWork2SXSSFWorkBook(fileName)) {
					throw new KDException("mergeGCWork2SXSSFWorkBook error : " + oneReportSheetVO.getSheetName());
				}
			}else {
				String tempFileName = getTempFileName(fileName, oneReportSheetVO.getSheetName(),isOnlyOne);
				tempFileName = generateUniqueFileName(tempFileName);
				// Passing the workbook makes uploadFile save it as a temp file without adding an
				// export result.
				String tempFileUrl = uploadFile(tempFileName,gcWorkbook);
				if (StringUtils.isBlank(tempFileUrl)) {
					throw new KDException("GCExcel WorkBook save failed : " + oneReportSheetVO.getSheetName());
				}
				sheet2UrlMap.put(tempFileName,tempFileUrl);
			}
		} catch (Throwable e) {
			String errorLog;
			if (e instanceof CellLimitExceededException) {
				// The limit is shown in units of ten thousand: 2,000,000 cells displays as 200.
				errorLog = ResManager.loadKDString("系统最多支持整表数据单元格数量%1$s万，报表【%2$s】已超过阈值，不予导出。", "MultiFileExportService_5", "epm-emr-formplugin",
						new Object[] { ReportParmProvider.getEMR002VO().getWholeTableMaxExportCellSize().intValue() / 10000,
								oneReportSheetVO.getSheetName() });
			} else if (e instanceof FloatingDataOverflowException) {
				errorLog = ResManager.loadKDString("系统最多支持每个浮动区域导出%1$s万条数据，报表【%2$s】已超过阈值，不予导出。", "MultiFileExportService_6", "epm-emr-formplugin",
						new Object[] { ReportParmProvider.getEMR002VO().getRowFloatMaxExportRows().intValue() / 10000,
								oneReportSheetVO.getSheetName() });
			}else if (e instanceof KDException){
				errorLog = e.getMessage();
			}else if (StringUtils.isNotEmpty(e.getMessage())){
				errorLog = e.getMessage();
			}else {
				errorLog = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 100);
			}
			oneReportSheetVO.setLog(errorLog);
			// On old GC the failure is recorded here; in parallel mode generateOneFile records it
			// from the log set above.
			if (!hasHigVersionGC()){
				getNotExportReports().add(oneReportSheetVO);
			}
			log.error("addOneReportSheet sheetName【" + oneReportSheetVO.getSheetName() + "】" + "fail："+ errorLog);
		} finally {
			completeReport.incrementAndGet();
			updateProgress();
			// The finally block runs after failures too, so progress always advances by one sheet.
			ExportTaskHelper.updateProgress(getExportContext().getTaskId(), completeReport.get());
			oneReportSheetVO.setAllCellSize(allCellSize);
		}
		logUseTime(log,start,"addOneReportSheet sheetName :"+oneReportSheetVO.getSheetName());
	}


	public String getData(OneReportSheetVO oneReportSheetVO, boolean isData) {

		String data = "";

		// The report row is used first; the template row is the fallback when the report id is
		// invalid or the report lacks that column.
		if (LongUtil.isvalidLong(oneReportSheetVO.getReportId())) {
			data = ReportExportHelper.getDataByKey(reportRowMap, oneReportSheetVO.getReportId(),
					isData ? "data" : "spreadjson");

		}

		if (StringUtils.isEmpty(data)){
			data = ReportExportHelper.getDataByKey(templateRowMap, oneReportSheetVO.getTemplateId(),
					isData ? "data" : "spreadjson");
		}
		return data;
	}

	public String getFullFileName(String fileName){
		return fileName + getExportContext().getFileFormat().getSuffix();
	}

	/**
	 * Has two modes. With a workbook, it saves that workbook as a temp file and returns its URL.
	 * With null, it writes the shared workbooks, records an export result, and then discards the
	 * shared workbooks.
	 */
	public String uploadFile(String fileName, Workbook workbook) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long start = System.currentTimeMillis();
		String fileUrl = "";
		try {
			boolean isOnlyWorkBook = workbook != null;
			if (isOnlyWorkBook){
				GCExcelHelper.saveGCWorkBook(out, getExportContext().getFileFormat(), workbook);
			}else {
				writeByteArrayOutputStream(out,start,fileName);
			}

			// Stored with an expiry time. If anything fails, fileUrl stays "".
			fileUrl = getZipCompressor().getTempFileCache().saveAsUrl(getFullFileName(fileName),out.toByteArray(),
					ReportExportHelper.getExpireTime());
			if (!isOnlyWorkBook) {
				addExportResults(createExportResult(fileUrl, fileName));
			}

		} catch (Throwable e) {

			log.error("MultiFileExportService uploadFile fail" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));

		} finally {

			try {
				out.close();
				// Only in the shared-workbook mode does it drop gcWorkbook and release
				// sxssfWorkbook, ending that file's merge state.
				if (workbook == null){
					this.gcWorkbook = null;
					closeWorkBook(sxssfWorkbook);
					sxssfWorkbook = null;
				}
			} catch (IOException e) {
				log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
			logUseTime(log,start,"MultiFileExportService uploadFile : " + fileName);
		}
		return fileUrl;
	}

	public void writeByteArrayOutputStream(ByteArrayOutputStream out, long start, String fileName) throws IOException {
		if (getGCWorkBook() != null){
			// A GC workbook left over on old GC is flushed into the SXSSF workbook first, and the
			// SXSSF bytes are written below. On the new path the GC workbook is saved directly.
			if (getSxssfWorkbook() != null) {
				// 老版本GC
				mergeGCWork2SXSSFWorkBook(fileName);
			} else {
				// 只有GC工作簿时直接保存
				GCExcelHelper.saveGCWorkBook(out, getExportContext().getFileFormat(), getGCWorkBook());
			}
		}

		if(getSxssfWorkbook()!=null){
			getSxssfWorkbook().write(out);
		}
		logUseTime(log,start,"GCWorkBook writeByteArrayOutputStream : " + fileName);
	}

	/**
	 * 合并 gcExcel 导出标准版口径的workbook，合并到sxssfWorkbook，老版本
	 */
	private boolean mergeGCWork2SXSSFWorkBook(String fileName) {

		// The GCExcel workbook is converted by saving it to a temp file and reopening it as XSSF.
		// The first sheet set seeds the streaming workbook; later ones are merged and their XSSF
		// copy closed. Returns false on any error.
		boolean isNeedClose = false;
		XSSFWorkbook curWorkBook = null;
		long start = System.currentTimeMillis();
		try{
			curWorkBook = gcWorkbook2XSSFWorkbook(getGCWorkBook(),fileName);
			if (getSxssfWorkbook() == null){
				// Keeps 500 rows in memory. curWorkBook is not closed because the streaming
				// workbook wraps it.
				this.sxssfWorkbook = new SXSSFWorkbook(curWorkBook,500);
			}else {
				// 合并到主workbook
				POIWorkbookMerger.mergeWorkbooks(getSxssfWorkbook(), curWorkBook,getStyleMap());
				isNeedClose = true;
			}
		} catch (Throwable e) {
			log.info("mergeGCWork2SXSSFWorkBook error ："+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			return false;

		} finally {
			// Cleared on success and failure alike, so the same GC workbook is never merged twice.
			this.gcWorkbook = null;
			if(isNeedClose) {
				closeWorkBook(curWorkBook);
			}
			logUseTime(log,start,"mergeGCWork2SXSSFWorkBook");
		}
		return true;
	}

	public XSSFWorkbook gcWorkbook2XSSFWorkbook(Workbook gcWorkbook,String fileName) throws IOException {

		// Uses the workbook mode of uploadFile, so no export result is recorded for this
		// intermediate file.
		String tempFile = uploadFile(fileName, gcWorkbook);
		return new XSSFWorkbook(getZipCompressor().getTempFileCache().getInputStream(tempFile));
	}

	public void closeWorkBook(org.apache.poi.ss.usermodel.Workbook workbook){
		if (workbook!=null){
			try {
				// Closes the wrapped XSSF workbook, and dispose removes the streaming workbook's
				// temporary row files.
				if (workbook instanceof SXSSFWorkbook) {
					((SXSSFWorkbook) workbook).getXSSFWorkbook().close();
					((SXSSFWorkbook) workbook).dispose();
				} else {
					workbook.close();
				}
			} catch (Throwable e) {
				log.warn("OneFileReportExportService closeData fail" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
	}

	public ExportResult createExportResult(String fileUrl,String fileName) {

		return ExportTaskHelper.getExportResult(getExportContext().getTaskId(), fileUrl, getFullFileName(fileName));
	}


	/**
	 * result: 已经导出、几份、还剩，导出失败的先不返回
	 */
	public String getExportReportDetail() {

		// Failed sheets count as exported here, because completeReport includes them.
		return ResManager.loadKDString("已开启并发导出报表，已经导出%1$s份，还剩余%2$s份。",
				"MultiFileExportService_1", "epm-emr-formplugin",
				new Object[]{getCompleteReport().get(), getTotalReport() - getCompleteReport().get()});

	}

	public Map<String, Object> getExportResult() {

		Map<String, Object> map = new HashMap<>(16);
		map.put("data",getFileUrls());
		map.put("export_file_ids",getGeneratedFileIds());
		return map;
	}

	/**
	 * Collects distinct template ids and valid report ids across all files, so each entity is
	 * queried once.
	 */
	public void beforeExport() {

		// 整理出本次导出所有的模板 id 和报表 id
		Set<Long> templateIds = new HashSet<>(16);
		Set<Long> reportIds = new HashSet<>(16);
		oneFileVOList.forEach(oneFileVO->
				oneFileVO.getOneReportSheetVOList().forEach( vo -> {
					templateIds.add(vo.getTemplateId());
					if (LongUtil.isvalidLong(vo.getReportId())) {
						reportIds.add(vo.getReportId());
					}
				}));

		// The source columns are aliased to "data" and "spreadjson" so getData reads both entities
		// with the same keys.
		String select = "id,sheetentry.sheetdata data,sheetentry.sheetspreadjson spreadjson";

		this.templateRowMap = ReportExportHelper.groupDynaMap(templateIds, "emr_templateentity", select,
				getExportContext().getModelId());

		select = "id,sheetentry.data data,sheetentry.spreadjson spreadjson";

		this.reportRowMap = ReportExportHelper.groupDynaMap(reportIds, "emr_reportentity", select,
				getExportContext().getModelId());


	}

	public void afterExport() {


		if (getExportContext() != null) {
			// When stopped, nothing is packaged or saved, but the task is still closed with the
			// counts.
			if (!isStop().get()) {
				dealPackageLogic();
				generatedFileIds.addAll(ExportTaskHelper.saveExportFiles(getExportContext(),getExportResults()));
			}
			// Clamped at 0 so the success count can never be negative.
			int successReport = getCompleteReport().get() - getNotExportReports().size();
			ExportTaskHelper.endExportTask(getExportContext().getTaskId(),
					getCompleteReport().get(),
					isStop().get(),
					getLog(),
					Math.max(successReport, 0));
		}

		templateRowMap.clear();
		reportRowMap.clear();

	}

	public String getLog() {

		StringBuilder sb = new StringBuilder();
		// For example, 10 total, 8 completed and 2 failed give "10 required, 6 exported", followed
		// by one line per failed sheet.
		int actualExport = getCompleteReport().get() - getNotExportReports().size();
		sb.append(ResManager.loadKDString("本次导出共需要导出%1$s张报表，实际导出%2$s张。",
				"MultiFileExportService_3", "epm-emr-formplugin",
				new Object[]{getTotalReport(),Math.max(actualExport, 0)}));
		sb.append("\n");
		if (CollectionUtils.isNotEmpty(getNotExportReports())) {
			sb.append(ResManager.loadKDString("以下%1$s张报表导出失败，原因如下：",
					"MultiFileExportService_4", "epm-emr-formplugin",
					new Object[]{getNotExportReports().size()}));
			for (OneReportSheetVO sheetVO : getNotExportReports()) {
				sb.append("\n");
				sb.append(sheetVO.getSheetName()).append(":").append(sheetVO.getLog());
			}
		}
		return sb.toString();
	}

	public void dealPackageLogic() {

		if (getExportContext().isNeedPackage()) {
			// getPackageFilePath is evaluated first, so the zip is built before clearTempFiles
			// removes the inputs. The results are then replaced by the single zip entry.
			ExportResult exportResult = ExportTaskHelper.getExportResult(getExportContext().getTaskId(),
					getPackageFilePath(),
					getZipFileName());
			getZipCompressor().clearTempFiles(getExportResults());
			getFileUrls().clear();
			getExportResults().clear();
			addExportResults(exportResult);
		}
	}

	public ExportContext getExportContext() {
		return exportContext;
	}

	public ToZipCompressor getZipCompressor() {
		if (toZipCompressor == null){
			this.toZipCompressor = new ToZipCompressor();
		}
		return toZipCompressor;
	}
	public void stop() {
		isStop().set(true);
	}

	public List<String> getFileUrls() {
		return fileUrls;
	}

	public BiConsumer<AtomicBoolean, Integer> getProgress() {
		return progress;
	}

	public void setProgress(BiConsumer<AtomicBoolean, Integer> progress) {
		this.progress = progress;
	}

	public int getTotalReport() {
		return totalReport;
	}

	public AtomicInteger getCompleteReport() {
		return completeReport;
	}

	public AtomicBoolean isStop() {
		return isStop;
	}

	public List<OneReportSheetVO> getNotExportReports() {
		return notExportReports;
	}

	public void addExportResults(ExportResult exportResult) {
		// Keeps exportResults and fileUrls in step; both lists grow together.
		this.exportResults.add(exportResult);
		getFileUrls().add(exportResult.getFilePath());
	}

	public List<ExportResult> getExportResults() {
		return exportResults;
	}

	public String getZipFileName() {
		// Falls back to a default name for the export type when none was set.
		if (StringUtils.isBlank(zipFileName)){
			this.zipFileName = ExportTaskHelper.getDefaultZipFileName(getExportContext().getExportTypeEnum());
		}
		return zipFileName;
	}

	public void setZipFileName(String zipFileName) {
		this.zipFileName = zipFileName;
	}

	public String getPackageFilePath() {
		// Returns null when there is no context or packaging is not required.
		String packageFilePath = null;
		if (getExportContext() != null && getExportContext().isNeedPackage()) {
			packageFilePath = getZipCompressor().compressToZip(getExportResults(), getZipFileName(),
					ReportExportHelper.getExpireTime());
		}
		return packageFilePath;
	}

	public List<Long> getGeneratedFileIds() {
        return generatedFileIds;
    }

}
