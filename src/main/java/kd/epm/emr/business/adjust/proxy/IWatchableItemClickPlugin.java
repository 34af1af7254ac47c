/*
 * Item-click listener with an afterItemClick hook, which PluginItemClickProxy calls after
 * itemClick and which does nothing by default.
 */
package kd.epm.emr.business.adjust.proxy;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public interface IWatchableItemClickPlugin extends ItemClickListener {

	default void afterItemClick(ItemClickEvent evt) {
		//可重写方法
	}
	
	
}
