/*
 * Wraps a watchable item-click plugin as a plain item-click listener. Before-item-click events
 * pass straight through, and each item click runs the plugin's itemClick and then its
 * afterItemClick hook with the same event.
 */
package kd.epm.emr.business.adjust.proxy;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class PluginItemClickProxy implements ItemClickListener {
	private IWatchableItemClickPlugin plugin;
	public PluginItemClickProxy(IWatchableItemClickPlugin plugin) {
		this.plugin = plugin;
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		plugin.beforeItemClick(evt);
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		plugin.itemClick(evt);
		plugin.afterItemClick(evt);
	}
}
