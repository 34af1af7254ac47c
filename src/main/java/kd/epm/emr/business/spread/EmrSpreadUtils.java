/*
 * Holds GcExcel license keys and hands out Workbook instances with a key applied. The static block
 * reads a JSON resource, AES-decrypts its three key fields through EncryptUtils and applies a key
 * once via setLicenseKey(false). Each getWorkbook call applies the key again before creating a
 * workbook, and the JSON variant then loads content into it.
 */
package kd.epm.emr.business.spread;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.grapecity.documents.excel.Workbook;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.report.export.helper.GCExcelHelper;
import kd.epm.epbs.common.util.EncryptUtils;

import org.apache.commons.io.IOUtils;

public class EmrSpreadUtils {

	private static final String license;
	private static final String dev_license;
	private static final String deploy_license;

	static {
		String res = getStringFromResources("emrspread/gc_license.json");
		// A missing license, dev_license or deploy_license field makes get return null and
		// toString throw, which fails class initialization.
		JSONObject object = JSON.parseObject(res);
		license = EncryptUtils.aesDecrypt(object.get("license").toString());
		dev_license = EncryptUtils.aesDecrypt(object.get("dev_license").toString());
		deploy_license = EncryptUtils.aesDecrypt(object.get("deploy_license").toString());

		setLicenseKey(false);
	}

	public static void setLicenseKey(boolean isDev) {
		// No key shipped: GcExcel stays unlicensed, in its own evaluation mode (it refuses an empty key).
		if (license.isEmpty() && dev_license.isEmpty() && deploy_license.isEmpty()) {
			return;
		}
		// The V7 GcExcel line always uses the single license key whatever isDev says; older lines
		// pick the dev or the deploy key.
		if (GCExcelHelper.isV7GCExcel()) {
			Workbook.SetLicenseKey(license);
			return;
		}
		if (isDev) {
			Workbook.SetLicenseKey(dev_license);
		} else {
			Workbook.SetLicenseKey(deploy_license);
		}
	}

	public static String getStringFromResources(String path) {
		try (InputStream in = EmrSpreadUtils.class.getClassLoader().getResourceAsStream(path)) {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			// Only an IOException while reading or closing the stream becomes a localized business
			// exception.
			throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "EmrSpreadUtils_0", "epm-emr-business", new Object[0]));
		}
	}

	public static Workbook getWorkbook() {
		setLicenseKey(false);
		return new Workbook();
	}

	public static Workbook getWorkbook(String json) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Workbook workbook = getWorkbook();
		// Calculation is switched off before content is loaded and stays off on the returned
		// workbook.
		workbook.setEnableCalculation(false);
		// fromJson is resolved by reflection, so NoSuchMethodException, InvocationTargetException
		// and IllegalAccessException reach the caller unchanged.
		Method fromJsonMethod = Workbook.class.getMethod("fromJson", String.class);
		fromJsonMethod.invoke(workbook, json);
		return workbook;
	}

}
