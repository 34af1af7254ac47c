// Stand-in for the host platform: a base-data field editor; keeps its selector listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.member.f7.NewF7FuzzySearchListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<NewF7FuzzySearchListener> fuzzySearchListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addBasedataFuzzySearchListener(NewF7FuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }
}
