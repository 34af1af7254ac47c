/*
 * Short JSON key names shared by the template serializers, which implement this interface so they
 * can use the keys without qualification. The fields are implicitly public static final. Each
 * value is the name written to stored JSON and read back from it. Renaming one leaves existing
 * data unreadable under that key, and two constants with the same value would collide inside one
 * JSON object.
 */
package kd.epm.emr.business.template.serializer;

/**
 * @Title: ISerializerConstant
 * @Description: 序列化常量
 */
public interface ISerializerConstant {
	
	 String VIEWPOINTMEMBENTRY = "vpe";
	 String AREAVIEWPOINTMEMBENTRY = "avpme";
	 String PAGEMEMBENTRY = "pme";
	 String MEMBER = "mem";
	 
	 String DT = "dt";
	 String FM = "fm";
	 String UNIT = "unit";
	 /**
	  * Key of the sheet-name array written and read by the multi-sheet template serializer and
	  * deserializer. The per-sheet models sit under the literal key templateModels, which has no
	  * constant here.
	  */
	 String SHEETNAMES = "sheetNames";
	 String SHEET = "sheet";
	 String AREARANGES = "areaRanges";
	 String PARAMS = "params";
	 String DIMENSIONMEMBER_NUM = "dmnum";
	 String PARENTMEMBER_NUM = "pmnum";
	 String DIMENSIONMEMBER_LONGNUM = "dmlnum";
	 String DIMENSIONMEMBER_TYPE = "dmt";
	 String DIMENSIONMEMBER_ID = "dmid";
	 
	 String DIMENSION_ID = "dimid";
	 String DIMENSION_NUM = "dimnum";
	 String SCOPE = "scp";

	 String NUMBER = "n";
	 String VIEWNUMBER = "vn";
	 String PROPVALUEENTRY = "pve";
	 String PROPNUMBER = "pn";
	 String PROPVALID = "pvid";
	 String FILTERCONDITION = "fcn";
	 String VIEWID = "vi";
	 
	 String AREARANGE = "ar";
	 String AREARANGEID = "arid";
	 String ORIAREARANGE = "oriar";
	 String STYLETYPE = "stype";
	 String ROWDIMS = "rdims";
	 String COLDIMS = "cdims";
	 String ROWHEADERS = "rhds";
	 String COLHEADERS = "chds";
	 String HEADEROBJECTS = "hos";
	 String USEROBJECTS = "uos";
	 
	 String REFDIMENSION = "rd";
	 String REFFIELD = "rf";
	 String ROW_FLOATINFOS = "rfis";
	 String COL_FLOATINFOS = "cfis";
	 String ROW_OFFSET = "r_o";
	 String COL_OFFSET = "c_o";
	 String ROWEND_OFFSET = "re_o";
	 String COLEND_OFFSET = "ce_o";
	 String ADDNEWPARENTNUMBER = "apnum";
	 String RANGE_TYPE = "rt";
	 String FLOAT_OFFSET = "f_o";
	 String MEM_DISP = "memdp";
	 String EXPAND_TYPE = "exptp";
	 String RC_PARTITION = "pt";

	 String ISFLOAT = "fl";
	 String ISQuickAddNew = "isQAdd";
	 String ROWCOLDIMENTITYS = "rcde";
	 
	 /**
	  * Sheet-level keys read by SheetDeSerializer.readSheet. The name, the maximum row and column
	  * counts and the value-area starts are read without a presence check. The dimension starts,
	  * both flags and the defaults are optional.
	  */
	 String SHEET_NAME = "sheetname";
	 String VALUEAREAROWSTART = "vars";
	 String VALUEAREACOLSTART = "vacs";
	 String DIMROWSTART = "drs";
	 String DIMCOLSTART = "dcs";
	 String REALMAXROWS = "rmrs";
	 String REALMAXCOLS = "rmcs";	
	 String ISDATACHANGED = "idc";
	 String ISSTYLECELL = "isc";
	 String DEFAULTS = "defaults";

	 /**
	  * TABLE holds an array of row arrays of cell objects; VALUE holds a cell value, either a bare
	  * number or a pair of type code and value.
	  */
	 String TABLE = "tb";
	 String VALUE = "v";

	 String DISPVALUE = "dpv";

	 /**
	  * FORMULA is read as text. USEROBJECT is an object of key/value pairs, or one serialized
	  * string for float cells, and it is read at both sheet and cell level.
	  */
	 String FORMULA = "f";
	 String USEROBJECT = "ub";

	 /**
	  * TI and FT are read only for StyleCell cells. ISFLOATCELL marks a cell as floating by its
	  * presence alone.
	  */
	 String TI = "ti";
	 String FT = "ft";
	 String ISFLOATCELL = "ifc";
	 String TYPE = "tp";
	 String ORIGINTYPE = "otp";
	 String OFFSET = "ofs";

	 String SORTDIMINFO = "srtdi";
	 String SORTTYPE = "srtt";
	 String ORDERBY = "oby";
	 String SORTORDER = "sod";
	 String TOP = "top";

	 String SEQINFOS = "seqi";
	 String SEQDATAAREA = "sda";
	 String SEQAREA = "sa";
	 String ORISEQAREA = "osa";
	 String SEQTYPEENUM = "st";
	 String SEQINITVALUE = "siv";
	 String SEQENDVALUE = "sev";
	 String SEQFROMAREA = "sfa";
	 String SEQPREFIX = "sp";
	 String SEQSUFFIX = "ss";
	 String SEQDIRECT = "sd";
	 String SEQFIXVALUE = "sf";

	 /**
	  * Its presence alone marks a cell's value as changed; the stored value is never examined.
	  */
	 String ISCHANGEVAL = "c";
	 String FILTERVIEW = "fv";
	 
	 String ORIGINALFLOATRANGE = "ofr"; 
	 String RELATIONAREAINFO = "rai";
	 String BIZMODELNUMBER = "bmn";
	 String STOREBYMDD = "sbmdd";
	 String COLS = "cols";
	 String ROWS = "rows";
	 String METRICS = "mtrs";
	 String METRICINROW = "mir";
	 
	 String MEMBERSCOPES = "mbs";
	 String BIZMODELID = "bmi";
	 String AUTOFLOATVALUE = "afv";
	 String AUTOFLOATDATAIDS = "afids";
	 
	 String USAGE = "usage";
	 
	 String ISSUM = "isum";
	 String SUMTYPE = "sumtp";
	 String SUMTITLE = "sumtl";

	 String CP = "cp";
	 String ISOR = "ior";

	 String SCOPEINFO = "sif";
	 String FIELDSCOPEINFO = "fsif";
	 String METRIC_FIELD_SCOPEINFO = "mfsif";
	 String METRICINFOS = "mmis";
	 
	 String RCDIMENTRY = "rcd";

	 String FLOATPARAMETERSETTINGINFO = "fpsdi";
	 
	 String ISSHOWALL = "isShowAll";
	 String ISSHOWTEXT = "isShowText";
	 String ISSHOWZERO = "isShowZero";
	 String SHOWTYPE = "showType";
	 String ALL = "all";
	 String UNCHECK_CELL_SIZE = "ucs";
	 String ISHIDENOPERMEMBER = "nopmember";
	 String ISCOMMON = "iscm";

	 String ISFITERDIM = "isfd";//NOSONAR
	
	 /**
	  * A ROW_HEAD key makes SheetDeSerializer build an AnalysisSheet and read both headers from
	  * serialized strings.
	  */
	 String COL_HEAD = "ch";
	 String ROW_HEAD = "rh";

	 String ORIGINFLOATFORMULAMAP = "offm";


 }
