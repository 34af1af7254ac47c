// Stand-in for the host platform: SDK service that opens the data query and ad-hoc analysis pages with given settings.
package kd.sdk.epm.emr.dataquery;

import kd.bos.form.FormShowParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrAdanalyticQueryParameter;
import kd.sdk.epm.emr.dataquery.dto.EmrDataQueryParameter;

public interface IDataQureryService {

    FormShowParameter getDataQueryFormShowParameter(FormShowParameter formShowParameter, EmrDataQueryParameter queryParameter);

    FormShowParameter getAdanalyticQueryFormShowParameter(FormShowParameter formShowParameter, EmrAdanalyticQueryParameter queryParameter);
}
