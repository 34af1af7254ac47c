/*
 * Imports business model records and adjusts each new record after the inherited setup. A catalog
 * id that is neither preset nor found in the target environment is replaced with a fixed catalog.
 * Union models are then rebuilt from a JSON configuration in the import files, and each
 * configuration is patched with the target ids before import. The resulting union model id is
 * written back to the record.
 */
package kd.epm.emr.business.model.transfer.impor.action;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.integratedmode.ComboModelExportImportService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.transfer.impor.action.BizModelImportAction;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @see BizModelImportAction
 */
public class EmrBizModelImportAction extends BizModelImportAction {

    public EmrBizModelImportAction(EmrModelImportContext importContext, String entityKey,
                                    DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }
    /**
     * Holds the ids of all preset catalogs, filled once by the static block; records pointing at
     * these catalogs keep their catalog id.
     */
    private final static Set<Long> presetCataLog = new HashSet<>(16);
    /**
     * Holds the parsed union model configuration, loaded lazily by getJsonConfig and reused for
     * every record this action handles.
     */
    private JSONObject json;

    static {
        for (CataLogPresetEnum presetEnum : CataLogPresetEnum.values()) {
            presetCataLog.add(presetEnum.getId());
        }
    }

    @Override
    protected void setExtInfo(DynamicObject newDy) {
        super.setExtInfo(newDy);
        long dmCatalogId = newDy.getLong("dmcatalog_id");
        // An id of zero means no catalog and is left alone. The existence check is cached in
        // ThreadCache under "exists" followed by the id, so records sharing a catalog reuse the
        // first answer.
        if (dmCatalogId != 0 && !presetCataLog.contains(dmCatalogId) &&
                !(Boolean) ThreadCache.get("exists" + dmCatalogId, () -> QueryServiceHelper.exists("iscx_catalog", dmCatalogId))) {
            //目标环境的目录Id不一致 单独处理
            newDy.set("dmcatalog", 8160846473567851881L);
            newDy.set("dmcatalog_id", 8160846473567851881L);
        }

        // Runs after the catalog fix, so the union model import receives the possibly replaced
        // catalog.
        setUnionModel(newDy);
    }

    protected void setUnionModel(DynamicObject newDy) {

        //组合模型设置
        if (newDy.getBoolean("isunion")) {
            String number = newDy.getString("number");
            // The alias joins number and id with no separator; for example, number M01 and id 123
            // give M01123.
            String number_alisa = number + newDy.getString("id");
            String jsonStr = getJsonConfig().getString(number);
            // Cleared first, so a union record whose number has no configuration entry ends with
            // unionmodelid 0.
            newDy.set("unionmodelid", 0L);
            if (StringUtils.isNotEmpty(jsonStr)) {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                    JSONObject uiData = jsonObject.getJSONObject("uiData");
                    uiData.put("modelId", this.getModelId() + "");
                    uiData.put("domainId", newDy.getLong("businessdomainid_id") + "");
                    uiData.put("bizModelId", newDy.getLong("id") + "");
                    Long unionModelId = ComboModelExportImportService.importComboModel(jsonObject.toJSONString(), number_alisa
                            , newDy.getString("name"), newDy.getString("dmcatalog"));
                    newDy.set("unionmodelid", unionModelId);
                    newDy.set("datamodelid", unionModelId);
                    newDy.set("cubenumber", BizModelServiceHelper.getNewBizModelCubeNumber(newDy));
                } catch (Exception e) {
                    // Any failure, including a missing uiData node, is logged and rethrown as a
                    // business exception that carries the original message.
                    log.error("组合模型导入失败:", e);
                    throw new KDBizException(ResManager.loadKDString("组合模型导入失败：%s", "EmrBizModelImportAction_2", "epm-emr-business",
                            new Object[]{e.getMessage()}));
                }
            }
        }

    }

    protected JSONObject getJsonConfig() {
        if (json == null) {
            try {
                File targetFile = (File) getImportContext().getImportFileMap().get("config@unionmodel.json");
                if (targetFile != null) {
                    try (InputStream inputStream = Files.newInputStream(targetFile.toPath())){
                        String tt = ImportUtil.readFile(inputStream);
                        json = JSONObject.parseObject(tt);
                    }
                }
            } catch (IOException e) {
                log.error("组合模型配置解析失败", e);
                throw new KDBizException(ResManager.loadKDString("组合模型配置解析失败：%s", "EmrBizModelImportAction_1", "epm-emr-business"
                        , new Object[]{e.getMessage()}));
            }
        }
        // When the file is absent, an empty object is cached. Later lookups then return null,
        // union records are skipped, and the file map is not consulted again.
        if (json == null) {
            json = new JSONObject();
        }
        return json;
    }
}
