/*
 * Wraps a watchable click plugin as a plain click listener. Before-click events pass straight
 * through, and each click event runs the plugin's click and then its afterClick hook with the same
 * event.
 */
package kd.epm.emr.business.adjust.proxy;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class PluginClickProxy implements ClickListener {
	private IWatchableClickPlugin plugin;
	public PluginClickProxy(IWatchableClickPlugin plugin) {
		this.plugin = plugin;
	}
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		plugin.beforeClick(evt);
	}
	@Override
	public void click(EventObject evt) {
		plugin.click(evt);
		plugin.afterClick(evt);
	}

}
