/*
 * Serializable holder that pairs a BizModelFieldBean with a RelationModelParam.SelectedItem so the
 * two travel together as one value. It has no logic. The two-argument constructor fills both
 * fields at once, while the no-argument constructor leaves both null for setters or a deserializer
 * to fill.
 */
package kd.epm.emr.business.adanalytics.dto.batchmove;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;

public class MoveInfo implements Serializable {

    private static final long serialVersionUID = 3540590384159589283L;

    private BizModelFieldBean relationFieldBean;
    private RelationModelParam.SelectedItem selectedItem;

    public MoveInfo() {
    }

    /**
     * Stores both references exactly as given, with no null check.
     */
    public MoveInfo(BizModelFieldBean relationFieldBean, RelationModelParam.SelectedItem selectedItem) {
        this.relationFieldBean = relationFieldBean;
        this.selectedItem = selectedItem;
    }



    public BizModelFieldBean getRelationFieldBean() {
        return relationFieldBean;
    }

    public void setRelationFieldBean(BizModelFieldBean relationFieldBean) {
        this.relationFieldBean = relationFieldBean;
    }

    public RelationModelParam.SelectedItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(RelationModelParam.SelectedItem selectedItem) {
        this.selectedItem = selectedItem;
    }
}
