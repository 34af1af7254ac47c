/*
 * String keys for import-scheme forms, fields and tree controls, some grouped in nested classes,
 * plus the bill status enum.
 */
package kd.epm.emr.business.importscheme;

public class ImportSchemeConstant {

    public static final class ImportStart{
       public static final String IMPORT_SCHEME = "importscheme";
    }
    public static final class TreeBill{
        public static final String REFRESH_BACK = "refresh_back";
        public static final String TREE_VIEW = "treeviewap";
    }

    public final static String FORM_VOUCHER_COLLECTION = "epdm_vouchercollection";
    public final static String  SCHEME_IDS = "scheme_ids";

    /**
     * FORM_ID and EPDM_IMPORTSCHEME hold the same form key; ImportSchemeHelper uses FORM_ID to
     * load the scheme bill.
     */
    public  final static String FORM_ID = "epdm_importscheme";

    public  final static String EPDM_IMPORTLOG = "epdm_importlog";
    public  final static String ID = "id";
    public  final static String BILL_STATUS = "billstatus";
    public  final static String EPDM_IMPORTSCHEME = "epdm_importscheme";

    //导入开始

    public  final static String FORM_IMPORT_START = "epdm_importstart";
    public  final static String REFRESH_BACK = "refresh_back";

    //导入方案动态表单
    public  final static String EMR_IMPORTSCHEME_N = "emr_importscheme_n";
    /**
     * The attachment entry, its base-data field and that record's url field, read in this order by
     * ImportSchemeHelper to build a download address.
     */
    public  final static String ATTACHMENT = "attachment";
    public  final static String BASE_DATA_ID = "fbasedataid";
    public  final static String BASE_DATA_URL = "url";

    public static final class  TreeBillList{

        public static final String PARENT = "parent";

    }
    /**
     * A is saved, B submitted and C audited.
     */
    public enum BillStatus {
        /**
         * 保存
         */
        A,
        /**
         * 提交
         */
        B,
        /**
         * 审核
         */
        C;
    }

}
