/*
 * Shows the outcome of a batch operation in the emr_operationresult modal form.
 * showOperationResultMulti copies the error messages and builds a count summary unless a message
 * is given. It also passes the success ids, mapped to display text by getPkNumbers. Before the
 * result is serialized into the page cache under operationresult, filterErrorInfos removes errors
 * whose key succeeded. The message list shown in the form was copied before that filtering, so the
 * removal does not change it.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class ShowOperationMsgHelper {

	/**
	 * hasMore caps how many error messages are rendered, and also drives the formTitle parameter,
	 * which is set only when hasMore is 0. error is the failure count, used only when message is
	 * empty.
	 */
	public static void showOperationResultMulti(OperationResult operationResult, String operateName, IFormView view,
			 String message, int error, int hasMore) {
		List<IOperateInfo> errorInfos = new ArrayList(operationResult.getAllErrorOrValidateInfo());
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setCaption(ResManager.loadKDString("已完成","ShowOperationMsgHelper_1","epm-emr-business",new Object[0]));
		parameters.setFormId("emr_operationresult");
		parameters.setShowTitle(false);
		parameters.setCustomParam("operateName", StringUtils.isNotEmpty(operateName)?operateName:ResManager.loadKDString("执行操作","ShowOperationMsgHelper_2","epm-emr-business",new Object[0]));
		//成功id、或者多语处理
		HashMap<Object, Object> pkNumbers=getPkNumbers(operationResult);
			parameters.setCustomParam("pkNumbers", pkNumbers);

		IPageCache pageCache = (IPageCache)view.getService(IPageCache.class);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		//过滤掉已成功单据的错误信息
		filterErrorInfos(operationResult);
		String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
		pageCache.put("operationresult", serialResult);
		StringBuilder buf = new StringBuilder();
		if (StringUtils.isNotEmpty(message)) {
			buf.append(message);
		} else {
			// When every bill succeeded, the failure count is forced to 0. For example, 10 bills
			// with 7 successes and error 3 produce the counts 10, 7 and 3.
			int errorSize = operationResult.getSuccessPkIds().size()==operationResult.getBillCount()?0:error;
			buf = new StringBuilder(String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。","ShowOperationMsgHelper_3","epm-emr-business",new Object[0]), operationResult.getBillCount(),
					operationResult.getBillCount()-errorSize,errorSize));

		}
		parameters.setCustomParam("title", buf.toString());
		if(hasMore == 0){
			parameters.setCustomParam("formTitle", ResManager.loadKDString("状态重置处理结果","ShowOperationMsgHelper_4","epm-emr-business",new Object[0]));
		}
		buf.setLength(0);
		buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");

		int len = errorInfos.size();
		// With hasMore 5 and 8 error messages, five lines are rendered and the hasMore flag is
		// true.
		for (int i = 0; i < hasMore && i < len; i++)
			buf.append(errorInfos.get(i).getMessage()).append("<br/>");
		parameters.setCustomParam("hasMore", errorInfos.size()>hasMore);
		parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());

		view.showForm(parameters);
	}

	/**
	 * 获取成功id和多语
	 * @param operationResult
	 * @return
	 */
	private static HashMap<Object, Object> getPkNumbers(OperationResult operationResult) {
		// Maps each success id to the success message kept by an EMROperationResult when that
		// message is non-empty, and otherwise to the id's text.
		if(operationResult==null){
			return null;
		}
		HashMap<Object, Object> pkNumbers = new HashMap<>();
		if(!operationResult.getSuccessPkIds().isEmpty()) {
			for (Object pkId : operationResult.getSuccessPkIds()) {
				String pkString = String.valueOf(pkId);
				if (operationResult instanceof EMROperationResult) {
					Map<String, String> successMsgMap = ((EMROperationResult) operationResult).getSuccessMsgMap();
					if (successMsgMap !=null && StringUtils.isNotEmpty(successMsgMap.get(pkString))) {
						pkString=successMsgMap.get(pkString);
					}
				}
				pkNumbers.put(pkId, pkString);
			}
		}
		return pkNumbers;
	}

	/**
	 * Removes the errors in place through the iterator, so the operation result itself is changed.
	 */
	private static void filterErrorInfos(OperationResult operationResult) {
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		Iterator<OperateErrorInfo> iterator = operationResult.getAllErrorInfo().iterator();
		while (iterator.hasNext()){
			IOperateInfo info = iterator.next();
			if (successPkIds.contains(info.getPkValue())){
				iterator.remove();
			}
		}
	}

}
