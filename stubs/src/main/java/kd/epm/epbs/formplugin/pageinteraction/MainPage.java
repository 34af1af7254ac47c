// Stand-in for the host platform: a page that dispatches to its child pages.
package kd.epm.epbs.formplugin.pageinteraction;

public interface MainPage {
}
