/*
 * Holds separate naming rules and connectors for export files and for sheets, and builds a name
 * from one of those rule sets. generateFileName walks the chosen rule list in order. For each rule
 * it appends a template number or name, a fixed text, or a property of a dimension member looked
 * up in the given map, joined by the chosen connector. With no rules it falls back to
 * ReportExportHelper's default name.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 文件命名规则
 */
public class ExportFileSettingVO implements Serializable {

	private static final long serialVersionUID = 8243875978649246345L;

	private List<String> groupFile;

	private List<String> groupSheet;

	private List<EmrPropertyEntry> fileNameRule;

	private List<EmrPropertyEntry> sheetNameRule;

	private NameConnectorEnum fileConnector;

	private NameConnectorEnum sheetConnector;

	public List<String> getGroupFile() {
		return groupFile;
	}

	public void setGroupFile(List<String> groupFile) {
		this.groupFile = groupFile;
	}

	public List<String> getGroupSheet() {
		return groupSheet;
	}

	public void setGroupSheet(List<String> groupSheet) {
		this.groupSheet = groupSheet;
	}

	public List<EmrPropertyEntry> getFileNameRule() {
		return fileNameRule;
	}

	public void setFileNameRule(List<EmrPropertyEntry> fileNameRule) {
		this.fileNameRule = fileNameRule;
	}

	public List<EmrPropertyEntry> getSheetNameRule() {
		return sheetNameRule;
	}

	public void setSheetNameRule(List<EmrPropertyEntry> sheetNameRule) {
		this.sheetNameRule = sheetNameRule;
	}

	public NameConnectorEnum getFileConnector() {
		return fileConnector;
	}

	public void setFileConnector(NameConnectorEnum fileConnector) {
		this.fileConnector = fileConnector;
	}

	public NameConnectorEnum getSheetConnector() {
		return sheetConnector;
	}

	public void setSheetConnector(NameConnectorEnum sheetConnector) {
		this.sheetConnector = sheetConnector;
	}

	/**
	 * isFile picks the file rules and connector when true, and the sheet ones when false. The
	 * connector must be non-null whenever the chosen rule list is non-empty. rdm must be non-null
	 * whenever a rule reaches the dimension branch. Example: a fixed-value rule with refField A,
	 * then a dimension rule whose number equals the SysPropEnum.NAME value for a member named B,
	 * with a connector yielding "-", gives A-B.
	 */
	public String generateFileName(Map<String,ReportRecordDimMember> rdm,TemplateBaseInfo baseInfo,boolean isFile) {
		List<EmrPropertyEntry> rules = isFile ? fileNameRule : sheetNameRule;
		NameConnectorEnum connector = isFile ? fileConnector : sheetConnector;
		if(CollectionUtils.isNotEmpty(rules)) {
			StringJoiner joiner = new StringJoiner(connector.getConnector());
			for(EmrPropertyEntry r : rules) {
				// A report-property rule with a null baseInfo is not handled here. It drops to the
				// fixed-value check and then to the dimension lookup.
				if (r.isReportProp() && baseInfo!=null){
					// Matched by suffix, not equality. Any rule number ending in the NUMBER value
					// takes the template number; all others take the template name.
					boolean isNumber = r.getNumber().endsWith(SysPropEnum.NUMBER.getValue());
					if (isNumber){
						joiner.add(baseInfo.getNumber());
					}else {
						joiner.add(baseInfo.getName());
					}
				}else if(r.isFixValueProp()) {
					joiner.add(r.getRefField());
				}else {
					ReportRecordDimMember rdmMember = rdm.get(r.getRefDimNumber());
					// A member missing from rdm adds nothing, and so does a property number
					// matching none of the four cases. The result can then be empty, and it is
					// still returned instead of the default name.
					if(rdmMember!=null) {
						if(SysPropEnum.NAME.getValue().equals(r.getNumber())) {
							joiner.add(rdmMember.getName());
						}else if(SysPropEnum.SHORTNAME.getValue().equals(r.getNumber())) {
							joiner.add(rdmMember.getShortName());
						}else if(SysPropEnum.NUMBER.getValue().equals(r.getNumber())) {
							joiner.add(rdmMember.getNumber());
						}else if(SysPropEnum.DEFCURRENCY.getValue().equals(r.getNumber())) {
							joiner.add(rdmMember.getDefaultCurrencyName());
						}
					}
				}
			}
			return joiner.toString();
		}
		return ReportExportHelper.getDefaultFileName(isFile);
	}
}
