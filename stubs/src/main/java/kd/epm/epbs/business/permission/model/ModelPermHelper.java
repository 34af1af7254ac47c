// Stand-in for the host platform: function permissions, kept in the store entity "epbs_funcperm" (model, user id or 0 for everyone,
// form, permitem, allow); a user may everything that no row forbids ("" form/item: the whole model, "root": root permission).
package kd.epm.epbs.business.permission.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelPermHelper {
    public static final String ENTITY = "epbs_funcperm";

    /** False when a row of the user (or everyone) forbids this form and item on the model. */
    public static boolean checkPermission(Long modelId, String appNum, String formId, String permItemId) {
        QFilter f = new QFilter("model", "=", modelId)
                .and(new QFilter("user", "in", new Long[]{RequestContext.get().getCurrUserId(), 0L}))
                .and(new QFilter("form", "=", formId))
                .and(new QFilter("permitem", "=", permItemId))
                .and(new QFilter("allow", "=", false));
        return !QueryServiceHelper.exists(ENTITY, new QFilter[]{f});
    }

    public static boolean hasModelPerm(AppTypeEnum app, Long modelId) {
        return checkPermission(modelId, app.getAppNum(), "", "");
    }

    public static boolean isUserHasRootPermByModel(Long modelId, AppTypeEnum app) {
        return checkPermission(modelId, app.getAppNum(), "root", "");
    }

    public static String getNoModelPermMsg() {
        return "The current user has no permission on this model.";
    }

    /** The models in the store that the user may use. */
    public static Collection<Long> getModelPermByUser(AppTypeEnum app, Object unused, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject model : QueryServiceHelper.query("epbs_model", "id", null)) {
            if (hasModelPerm(app, model.getLong("id"))) {
                ids.add(model.getLong("id"));
            }
        }
        return ids;
    }
}
