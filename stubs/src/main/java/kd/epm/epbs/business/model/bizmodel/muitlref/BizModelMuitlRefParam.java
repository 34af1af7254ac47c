// Stand-in for the host platform: parameters of the work done when a multi-dimension business model is enabled.
package kd.epm.epbs.business.model.bizmodel.muitlref;

import java.io.Serializable;

public class BizModelMuitlRefParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
