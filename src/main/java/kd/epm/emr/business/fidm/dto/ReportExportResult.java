/*
 * Serializable result of a report export, filled by the exporter and read by the caller.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/**
 * Outcome of a report export: success flag, error message and the url of the exported file.
 */
public class ReportExportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * False by default, so a result that is never marked successful reads as failed.
	 */
	private boolean success;
	private String message;
	/**
	 * Null until set; nothing here ties it to the success flag.
	 */
	private String url;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
