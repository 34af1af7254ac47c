/*
 * Binds the generic model export handler to the EMR export context type; it adds no behaviour of
 * its own and passes the supplied context straight to its parent.
 */
package kd.epm.emr.business.model.transfer.export;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;

public class EmrModelExportHandler  extends ModelExportHandler<EmrModelExportContext> {

    public static final Log log = LogFactory.getLog(EmrModelExportHandler.class);

    public EmrModelExportHandler(EmrModelExportContext exportContext) {
        super(exportContext);
    }

}
