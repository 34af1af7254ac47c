/*
 * Reads classpath resources as UTF-8 text and parses them with fastjson into either a list of maps
 * or a Formula model. getFormulaByNumber builds on the other methods: it looks the formula up in
 * the global cache under the key "formula-" plus the number. On a miss, its loader reads
 * "emrformula/<number>.json", but only for numbers that EmrFormulaConfig reports as internal or
 * for "bn". For any other number the loader returns null.
 */
package kd.epm.emr.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.formula.register.EmrFormulaConfig;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;

import org.apache.commons.io.IOUtils;

public class ResourcesLoaderUtil {

    /**
     * 获取（/resources）文件内内容
     *
     * @param path 路径
     * @return 文件内容
     */
    public static String getStringFromResources(String path) {
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)){
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException ex) {
            // The IOException is replaced by a localized business exception, and the original
            // exception is not passed on to it.
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "ResourcesLoaderUtil_1", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 获取（/resources）文件内内容（JSON数组）
     *
     * @param path 路径
     * @return 文件内容
     */
    public static List<Map> getMapListFromResources(String path) {
        String json = getStringFromResources(path);
        return JSON.parseArray(json, Map.class);
    }

    /**
     * 获取公式
     *
     * @param path 资源路径
     * @return 公式模型
     */
    public static Formula getFormulaFromResources(String path){
        // The path is lower-cased with a fixed English locale, so "emrformula/BN.json" becomes
        // "emrformula/bn.json" whatever the server's default locale is.
        path = path.toLowerCase(Locale.ENGLISH);
        String json = getStringFromResources(path);
        // Feature.OrderedField keeps JSON object fields in their source order while parsing.
        return JSON.parseObject(json,Formula.class,Feature.OrderedField);
    }

    /**
     * 获取公式
     *
     * @param formulaNumber 公式编码
     * @return 公式模型
     */
    public static Formula getFormulaByNumber(String formulaNumber) {
        Formula formula = (Formula) GlobalCacheServiceHelper.getOrLoadNodeFixKey("formula-" + formulaNumber, () -> {
            Formula loaded = null;
            if (EmrFormulaConfig.getInstance().isInternalFormula(formulaNumber)
                    || "bn".equalsIgnoreCase(formulaNumber)) {
                loaded = ResourcesLoaderUtil.getFormulaFromResources("emrformula/" + formulaNumber + ".json");
            }
            return loaded;
        });
        return formula;
    }
}
