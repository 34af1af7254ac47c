/*
 * Marks adjust-page dispatchers as main pages without adding any members.
 */
package kd.epm.emr.business.adjust.proxy;

import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public interface IAdjustPageDispatcher extends MainPage{
	
	
	
	
}
