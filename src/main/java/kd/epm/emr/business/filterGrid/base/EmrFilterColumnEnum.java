/*
 * Lists filter comparison operators such as equal, not equal, greater, smaller, between, in and
 * not in, each with a fixed string index.
 */
package kd.epm.emr.business.filterGrid.base;

public enum EmrFilterColumnEnum {
	EQUAL("67"),
	UN_EQUAL("83"),
	GREATER("21"),
	GREATEREQUAL("65"),
	SMALLER("36"),
	SMALLEREQUAL("19"),
	BETWEEN("1"),
	IN("17"), 
	NOT_IN("34");
	
	/*-------------成员定义-----------------*/
	
	private final String index;
	
	/* 构造器，默认也只能是private */
    EmrFilterColumnEnum(String index) {
        this.index = index;
    }
    
    /*-------------- getter 方法  -----------------*/
	public final String getIndex() {
		return index;
	}
}
