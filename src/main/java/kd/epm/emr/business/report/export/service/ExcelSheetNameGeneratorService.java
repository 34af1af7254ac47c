/*
 * Turns arbitrary input into a sheet name that Excel accepts and that is unique within this
 * instance. sanitizeName strips forbidden characters and leading or trailing quotes and
 * whitespace, then caps the length at 31. An empty result falls back to "Sheet".
 * generateUniqueName then adds "_n" suffixes until the name is free. Every returned name is stored
 * in existingNames, and matching is case-sensitive. reset clears that state, and addExistingName
 * preloads names.
 */
package kd.epm.emr.business.report.export.service;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ExcelSheetNameGeneratorService {
    // Excel工作表名称的最大长度限制
    private static final int MAX_SHEET_NAME_LENGTH = 31;
    // 定义需要过滤或替换的非法字符（Excel中不允许的字符）
    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[:\\\\/?*\\[\\]]");
    // 默认工作表名称（当输入名称无效时使用）
    private static final String DEFAULT_NAME_PREFIX = "Sheet";
    // 用于记录已使用的工作表名称，避免重复
    private Set<String> existingNames = new HashSet<>();

    /**
     * 生成唯一的工作表名称
     *
     * @param inputName 输入的名称
     * @return 处理后的唯一工作表名称
     */
    public String generateUniqueSheetName(String inputName) {
        // 处理空字符串或null值
        String baseName = sanitizeName(inputName);

        // 如果处理后为空，使用默认前缀
        if (baseName.isEmpty()) {
            baseName = DEFAULT_NAME_PREFIX;
        }

        // 确保名称唯一
        String uniqueName = generateUniqueName(baseName);

        // 记录已使用的名称
        existingNames.add(uniqueName);

        return uniqueName;
    }

    /**
     * 清理名称，移除非法字符并处理长度
     */
    private String sanitizeName(String inputName) {
        // Null or whitespace-only input returns "", which the caller turns into "Sheet".
        if (inputName == null || inputName.trim().isEmpty()) {
            return "";
        }

        // 移除非法字符
        String sanitized = ILLEGAL_CHARS_PATTERN.matcher(inputName).replaceAll("");

        // 移除首尾单引号和空格（Excel不允许以这些开头或结尾）
        sanitized = sanitized.replaceAll("^['\\s]+", "").replaceAll("['\\s]+$", "");

        // 截取超过最大长度的部分
        if (sanitized.length() > MAX_SHEET_NAME_LENGTH) {
            // For example, a 40-character cleaned name keeps only its first 31 characters.
            sanitized = sanitized.substring(0, MAX_SHEET_NAME_LENGTH);
        }

        return sanitized;
    }

    /**
     * 确保名称在已存在名称中是唯一的
     */
    private String generateUniqueName(String baseName) {
        // 如果基础名称未被使用，直接返回
        if (!existingNames.contains(baseName)) {
            return baseName;
        }

        // 尝试添加序号策略
        int suffix = 1;
        // Tries "_1", then "_2", and so on. For example, if "Data" and "Data_1" are already used,
        // the result is "Data_2". With a 31-character base and suffix 1, maxBaseLength is
        // 31-1-1=29, so the candidate is the first 29 characters plus "_1".
        while (suffix < Integer.MAX_VALUE) {
            // 添加序号后可能超过长度限制，计算可用长度
            String candidate;
            int maxBaseLength = MAX_SHEET_NAME_LENGTH - String.valueOf(suffix).length() - 1; // 1是下划线长度

            if (maxBaseLength <= 0) {
                // 极端情况：连序号都放不下（不太可能发生）
                candidate = baseName.substring(0, MAX_SHEET_NAME_LENGTH - 2) + suffix;
            } else if (baseName.length() > maxBaseLength) {
                // 需要截断基础名称
                candidate = baseName.substring(0, maxBaseLength) + "_" + suffix;
            } else {
                candidate = baseName + "_" + suffix;
            }

            // 检查候选名称是否可用
            if (!existingNames.contains(candidate)) {
                return candidate;
            }

            suffix++;
        }

        // 最坏情况：使用时间戳
        return baseName + "_" + System.currentTimeMillis();
    }

    /**
     * 重置已使用名称的集合
     */
    public void reset() {
        // After clearing, later calls can return names that were handed out before.
        existingNames.clear();
    }

    /**
     * 添加已知的已存在名称（用于预加载）
     */
    public void addExistingName(String name) {
        // Preloaded names are neither sanitized nor truncated. They are matched exactly as given.
        if (name != null) {
            existingNames.add(name);
        }
    }
}
