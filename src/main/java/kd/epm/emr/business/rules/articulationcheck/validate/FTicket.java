/*
 * Holds the settings for one keyed formula input: a tips label, an IValidate<T> check, a filter
 * string, and flags for enabled, visible, must-input and showing tips. Each longer constructor
 * calls the next shorter one and then sets one more flag, so any flag not passed keeps its default
 * of enabled, visible, not required and tips shown. FormulaTicketer keeps these tickets by key and
 * hands the ticket back to its own validator, which can read the tips for its error text.
 */
package kd.epm.emr.business.rules.articulationcheck.validate;

import java.io.Serializable;

public class FTicket<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private String key;
    private String tips;
    /**
     * Check that FormulaTicketer.validate runs for this ticket; if it is null, that method returns
     * null for the key instead of validating.
     */
    private IValidate<T> validate;
    private boolean enable = true;
    private boolean visable = true;
    private boolean mustInput = false;
    /**
     * No constructor sets this, so it stays null until setFilterString is called.
     */
    private String filterString;
    /**
     * 是否显示tips
     */
    private boolean isShowTips = true;


    public FTicket(String key, String tips, IValidate<T> validate) {
        this.key = key;
        this.tips = tips;
        this.validate = validate;
    }


    public FTicket(String key, String tips, IValidate<T> validate, boolean isEnable) {
        this(key, tips, validate);
        this.enable = isEnable;
    }


    /**
     * The same default-then-override pattern as the constructors around it: the shorter
     * constructor runs first, then visibility is replaced.
     */
    public FTicket(String key, String tips, IValidate<T> validate, boolean isEnable, boolean isVisable){
         this(key,tips,validate,isEnable);
         this.visable = isVisable;
    }



    public FTicket(String key, String tips, IValidate<T> validate, boolean isEnable, boolean isVisable, boolean mustInput){
        this(key,tips,validate,isEnable,isVisable);
        this.mustInput = mustInput;
    }

    /**
     * Only this constructor can turn tips off at creation; every other one leaves isShowTips true.
     */
    public FTicket(String key, String tips, IValidate<T> validate, boolean isEnable, boolean isVisable, boolean mustInput, boolean isShowTips){
        this(key, tips, validate, isEnable, isVisable, mustInput);
        this.isShowTips = isShowTips;
    }


    public String getKey() {
        return key;
    }


    public String getTips() {
        return tips;
    }


    public IValidate<T> getValidate() {
        return validate;
    }


    public boolean isEnable() {
        return enable;
    }

    public boolean isVisable() {
        return visable;
    }


    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    public boolean isMustInput() {
        return mustInput;
    }


    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }



    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public boolean isShowTips() {
        return isShowTips;
    }

    public void setShowTips(boolean showTips) {
        isShowTips = showTips;
    }
}
