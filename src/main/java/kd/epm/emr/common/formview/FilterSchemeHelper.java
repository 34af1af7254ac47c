/*
 * Reads and updates the current user's saved filter schemes through the platform data services,
 * matched by form and user.
 */
package kd.epm.emr.common.formview;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The filter schemes users save on the analysis forms (entity emr_filterscheme: formid, user,
 * isdefault).
 */
public class FilterSchemeHelper {

    public static final String ENTITY = "emr_filterscheme";

    private FilterSchemeHelper() {
    }

    /**
     * For a form opened with given parameters: takes the current user's default scheme of the form
     * out of use as default, so the form starts from the parameters, and returns its id so the form
     * can make it the default again. "" when the user has no default scheme.
     */
    public static String getDefaultAndResetScheme(String formId) {
        // The scheme is looked up for the user of the current request, so this must run within a
        // request context.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(ENTITY,
                new QFilter("formid", "=", formId).and("user", "=", userId).and("isdefault", "=", Boolean.TRUE).toArray());
        if (scheme == null) {
            return "";
        }
        // Saved at once and outside any transaction started here, so the scheme stays non-default
        // even if the form later fails to open.
        scheme.set("isdefault", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // The id is returned as a string so that it has the same type as the empty-string result
        // used when no scheme exists.
        return scheme.getString("id");
    }
}
