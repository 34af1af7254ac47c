// Stand-in for the host platform: the model of a model cache (epbs_model row) with its app type.
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;

public class ModelCache {
    private final ModelBean model;

    ModelCache(ModelBean model) {
        this.model = model;
    }

    public Model getModel() {
        return new Model(model);
    }

    /** A model with the app it belongs to. */
    public static class Model extends ModelBean {
        private static final long serialVersionUID = 1L;

        Model(ModelBean m) {
            setId(m.getId());
            setNumber(m.getNumber());
            setName(m.getNameString());
            setShowNumber(m.getShowNumber());
            setSrcAppNum(m.getSrcAppNum());
        }

        /** The app type whose app number is the model's source app (EMR when unknown). */
        public AppTypeEnum getAppTypeEnum() {
            for (AppTypeEnum t : AppTypeEnum.values()) {
                if (t.getAppNum().equalsIgnoreCase(getSrcAppNum())) {
                    return t;
                }
            }
            return AppTypeEnum.EMR;
        }
    }
}
