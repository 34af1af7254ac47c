/*
 * Produces file names that are unique per instance, ignoring case. Each name is cleaned of
 * characters that are illegal in file names, trimmed, defaulted to "untitled" when empty, and
 * capped at 255 characters. A name already used gets a " (n)" suffix. existingNames holds the
 * lower-cased names handed out. indexCache holds the highest index known per lower-cased base, so
 * numbering continues after that index instead of restarting at 1.
 */
package kd.epm.emr.business.report.export.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameGeneratorService {

    private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * Matches names ending in a space followed by parenthesised digits. For example, "a (2)"
     * splits into "a" and "2". The lazy first group leaves only the final parentheses to the
     * index.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("(.+?) \\((\\d+)\\)$");

    private Set<String> existingNames = new HashSet<>();
    private Map<String, Integer> indexCache = new ConcurrentHashMap<>();


    private static final int MAX_FILE_NAME_LENGTH = 255;
    // 为索引后缀预留的长度
    private static final int MAX_INDEX_SUFFIX_LENGTH = 13;

    /**
     * rawName must not be null because trim is called on it. Example: after "Report" and "Report
     * (3)" are issued, the cache holds report=3, so a second "Report" becomes "Report (4)".
     */
    public String generateUniqueName(String rawName) {
        // 基础清洗逻辑
        String cleanName = sanitizeName(rawName.trim());
        if (cleanName.isEmpty()) {
            cleanName = "untitled";
        }

        // 确保基础名称不超过最大长度
        cleanName = truncateToMaxLength(cleanName, MAX_FILE_NAME_LENGTH);

        String lowerName = cleanName.toLowerCase();

        // 快速路径：名称未被使用
        if (existingNames.add(lowerName)) {
            // A free name that carries its own " (n)" raises the cache for its base to at least n.
            updateIndexCache(cleanName);
            return cleanName;
        }

        // 解析是否已包含索引
        NameParts parts = parseName(cleanName);

        // 计算可用长度（为索引部分预留空间）
        int baseMaxLength = MAX_FILE_NAME_LENGTH - MAX_INDEX_SUFFIX_LENGTH;
        String baseName = truncateToMaxLength(parts.baseName, baseMaxLength);

        String baseKey = baseName.toLowerCase();
        // 获取当前索引
        int newIndex = indexCache.getOrDefault(baseKey, 0);

        // 生成唯一名称
        String newName;
        // The index is incremented before each try. The base is shortened by the overflow so the
        // total stays within 255. The add call both tests the name and reserves it.
        do {
            // 动态调整基名称以确保总长度不超过255
            String suffix = " (" + ++newIndex + ")";
            int requiredLength = baseName.length() + suffix.length();
            if (requiredLength > MAX_FILE_NAME_LENGTH) {
                // 需要截断基础名称
                int overflow = requiredLength - MAX_FILE_NAME_LENGTH;
                baseName = baseName.substring(0, baseName.length() - overflow);
            }
            newName = baseName + suffix;
        } while (!existingNames.add(newName.toLowerCase()));

        // 更新索引缓存
        indexCache.put(baseKey, newIndex);
        return newName;
    }

    private String truncateToMaxLength(String input, int maxLength) {
        if (input.length() <= maxLength) {
            return input;
        }
        return input.substring(0, maxLength);
    }

    private String sanitizeName(String name) {
        return ILLEGAL_CHARS.matcher(name).replaceAll("");
    }

    private void updateIndexCache(String name) {
        NameParts parts = parseName(name);
        if (parts.index > 0) {
            String baseKey = parts.baseName.toLowerCase();
            // Keeps the larger of the stored index and the new one, so the cache never moves
            // backwards.
            indexCache.compute(baseKey, (k, v) ->
                    v == null ? parts.index : Math.max(v, parts.index));
        }
    }

    private NameParts parseName(String name) {
        Matcher m = INDEX_PATTERN.matcher(name);
        if (m.matches()) {
            try {
                // Digit runs too long for an int throw NumberFormatException and are treated as
                // having no index. An index of 0 is treated the same way.
                int index = Integer.parseInt(m.group(2));
                if (index > 0) {
                    return new NameParts(m.group(1), index);
                }
            } catch (NumberFormatException ignored) {}
        }
        return new NameParts(name, 0);
    }

    static class NameParts {
        final String baseName;
        final int index;

        NameParts(String baseName, int index) {
            this.baseName = baseName;
            this.index = index;
        }
    }
}
