/*
 * Holds the names of spreadsheet F7 lookup events, lookup payload keys and tab-closing commands,
 * along with helpers that read the current operation method and package lookup query results for
 * the spread client.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.spread.LookUpDataArgs;

public class PlatformBean {
	public static final String GETLOOKUPLIST_F7 = "getLookupList";
	public static final String SETITEMBYNUMBER_F7 = "setItemByNumber";
	public static final String SETITEMBYIDFROMCLIENT_F7 = "setItemByIdFromClient";
	public static final String CLICK_F7 = "click";
	public static final String SHOWMORE_F7 = "showMore";
	public static final String SPREADF7 = "spreadf7";
	
	public static final int SPREADF7LOOKUPDATATOP = 20;	
	
	public static final String LOOKUPDATA_NUMBER = "number";
	public static final String LOOKUPDATA_ID = "id";
	public static final String LOOKUPDATA_NAME = "name";
	public static final String LOOKUPDATA_DATA = "data";
	public static final String LOOKUPDATA_R = "r";
	public static final String LOOKUPDATA_C = "c";
	
	public static final String CMDNAMEKEY = "closeTab";
	public static final String CMDNAMEKEYS = "closeTabs";
	
	public static String getOpMethod() {
	    // Reads the method of the operation bound to the current OperationContext.
	    return OperationContext.get().getOpMethod();
	}
	
	/**
	 * Each queried row becomes [id, number, name] as strings, in that order, under "data", with
	 * the lookup's row and column from args under "r" and "c"; for example, one row with id 5
	 * gives data=[["5", number, name]], and an empty collection gives an empty list.
	 */
	public static Map<String,Object> packageF7lookUpData(LookUpDataArgs args,DynamicObjectCollection queryCollection){
        Map<String,Object> data= new HashMap<>(16);
        List<Object> arrs = new ArrayList<>(16);
        queryCollection.forEach(d -> {
            List<Object> arr =new ArrayList<>(16);
            arr.add(d.getString(LOOKUPDATA_ID));
            arr.add(d.getString(LOOKUPDATA_NUMBER));
            arr.add(d.getString(LOOKUPDATA_NAME));
            arrs.add(arr);
        });
        data.put(LOOKUPDATA_DATA, arrs);
        data.put(LOOKUPDATA_R, args.getR());
        data.put(LOOKUPDATA_C, args.getC());
        return data;
	}

}
