/*
 * Click listener with an afterClick hook, which PluginClickProxy calls after click and which does
 * nothing unless overridden.
 */
package kd.epm.emr.business.adjust.proxy;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;

public interface IWatchableClickPlugin extends ClickListener{
	
	public default void afterClick(EventObject evt) {
		//可重写方法
	}

}
