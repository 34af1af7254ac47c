// Stand-in for the host platform: the user's language; the stand-in host speaks zh_CN.
package kd.bos.lang;

public class Lang {
    private static final Lang ZH_CN = new Lang("zh-CN");
    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return ZH_CN;
    }

    public String getLangTag() {
        return langTag;
    }
}
