/*
 * Applies visibility and enable states to a form's controls for a manual adjustment page, one pass
 * per control type: buttons, text fields and base-data fields. Each pass builds a key map for the
 * source page and runs a fresh list of strategies against it. It then merges their hide and
 * disable sets and pushes the result to the view. The "isLinkPage" property has to be stored on
 * the context first, since the link-page strategy reads it during check.
 */
package kd.epm.emr.business.adjust.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.epm.emr.business.adjust.controller.manual.ManualAdjustFlowStatusStrategy;
import kd.epm.emr.business.adjust.controller.manual.ManualAdjustLinkPageStrategy;
import kd.epm.emr.business.adjust.controller.manual.ManualAdjustPermStrategy;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.constant.EmrAdjustControlConstant;
import kd.epm.emr.common.adjust.enums.AdjustControlTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class AdjustShowStyleNewController {

    public static void refreshManualSpreadControlerShowStyle(IFormView curPageView,
                                                             AdjustStyleNewContext<AdjustManualModel> _ctx, boolean linkPage) {
        _ctx.setProperty("isLinkPage", linkPage);
        // The consumer is applied to a new list in each pass, so each pass gets new strategy
        // objects whose hide and disable sets start empty.
        Consumer<List<AbstractNewAdjustStrategy>> strategySupplier = strategy -> {
            strategy.add(new ManualAdjustFlowStatusStrategy());
            strategy.add(new ManualAdjustLinkPageStrategy());
            strategy.add(new ManualAdjustPermStrategy());
        };
        refreshPageControlShowStyle(curPageView, _ctx, AdjustControlTypeEnum.BTN_CONTROL,
                getPageControls(_ctx.getSrcPage(), AdjustControlTypeEnum.BTN_CONTROL), strategySupplier);

        refreshPageControlShowStyle(curPageView, _ctx, AdjustControlTypeEnum.TEXT_CONTROL,
                getPageControls(_ctx.getSrcPage(), AdjustControlTypeEnum.TEXT_CONTROL), strategySupplier);

        // getPageControls gives an empty map for BASEDATA_CONTROL, so the base-data keys come only
        // from the common dimensions added below. Each is given value 0, which the flow-status and
        // permission strategies treat as eligible for disabling.
        Map<String, Integer> pageControls = getPageControls(_ctx.getSrcPage(), AdjustControlTypeEnum.BASEDATA_CONTROL);
        // 加入公共维度
        _ctx.getData().getRunningTimePageLayout().getCommonDimMemSet().forEach(dimId -> {
            DimensionBean dimByIdVal = EpbsModelCacheHelper.get(_ctx.getModelId()).getDimensionById(dimId);
            String standardKey = AdjustCommonUtil.buildF7Key(dimByIdVal);
            pageControls.put(standardKey, 0);
        });
        // Base-data controls run without the link-page strategy, which only acts on TEXT_CONTROL
        // anyway.
        refreshPageControlShowStyle(curPageView, _ctx, AdjustControlTypeEnum.BASEDATA_CONTROL, pageControls,
                strategy -> {
                    strategy.add(new ManualAdjustFlowStatusStrategy());
                    strategy.add(new ManualAdjustPermStrategy());
                });

    }

    private static void refreshPageControlShowStyle(IFormView curPageView, AdjustStyleNewContext _ctx,
                                                    AdjustControlTypeEnum controlTypeEnum, Map<String, Integer> getPageControls,
                                                    Consumer<List<AbstractNewAdjustStrategy>> func) {
        // With no keys nothing is reset and no strategy runs, so the view keeps whatever state it
        // already had.
        if (getPageControls == null || CollectionUtils.isEmpty(getPageControls.keySet())) {
            return;
        }
        List<AbstractNewAdjustStrategy> btnStrategyList = new ArrayList<>(4);
        if (func != null) {
            func.accept(btnStrategyList);
        }
        Set<String> hideControls = new HashSet<>(16);
        Set<String> disEnableControls = new HashSet<>(16);
        // setCtx must come before check because every strategy reads its data through _ctx().
        btnStrategyList.forEach(strategy -> {
            // 设置上下文
            strategy.setCtx(_ctx);
            // 检查策略 根据隐藏，只读，锁定 显示页面不同的状态
            strategy.check(getPageControls, controlTypeEnum);
            hideControls.addAll(strategy.getHideSet());
            disEnableControls.addAll(strategy.getDisEnableSet());
        });
        // Only keys in the map are reset below. A key that a strategy hides without being in the
        // map is still hidden, but no pass here makes it visible again.
        String[] wholePageControls = getPageControls.keySet().toArray(new String[0]);
        // 先恢复正常，再统一隐藏
        curPageView.setVisible(Boolean.TRUE, wholePageControls);
        curPageView.setVisible(Boolean.FALSE, hideControls.toArray(new String[0]));
        // 先恢复正常，再统一禁用
        curPageView.setEnable(Boolean.TRUE, wholePageControls);
        curPageView.setEnable(Boolean.FALSE, disEnableControls.toArray(new String[0]));
    }

    /**
     * Returns a copy so callers can add keys, as the base-data pass does, without writing into the
     * map the constant returns. Any other control type yields an empty map.
     */
    public static Map<String, Integer> getPageControls(AdjustSrcPageControlEnum srcPage, AdjustControlTypeEnum controlType) {
        if (controlType == AdjustControlTypeEnum.BTN_CONTROL) {
            return new HashMap<>(EmrAdjustControlConstant.getBtnControls(srcPage));
        } else if (controlType == AdjustControlTypeEnum.TEXT_CONTROL) {
            return new HashMap<>(EmrAdjustControlConstant.getTextControls(srcPage));
        }
        return new HashMap<>(16);
    }
}
