package jp.ralmedor.turtle_mitsui.turtle;

/**
 * Display settings for one page: title, URL, return target, and which bars and buttons show. Only
 * the return screen id can change after construction.
 */
public class PageControlInfo {
    protected String mTitle;
    protected String mUrl;
    protected String mReturnScreenId;
    protected boolean mHasReturn;
    protected boolean mHasSave;
    protected boolean mHasActionBar;
    protected boolean mHasFooter;

    /**
     * The four booleans follow the field order. Callers must keep this order, since swapped flags
     * still compile.
     */
    public PageControlInfo (String title, String url, String returnScreenId, boolean hasReturn, boolean hasSave, boolean hasActionBar, boolean hasFooter) {
        this.mTitle = title;
        this.mUrl = url;
        this.mReturnScreenId = returnScreenId;
        this.mHasReturn = hasReturn;
        this.mHasSave = hasSave;
        this.mHasActionBar = hasActionBar;
        this.mHasFooter = hasFooter;
    }

    /**
     * getter of title
     */
    public String getTitle(){
        return mTitle;
    }
    /**
     * getter of url
     */
    public String getUrl(){
        return mUrl;
    }
    /**
     * getter of return screen id
     */
    public String getReturnScreenId(){
        return mReturnScreenId;
    }
    /**
     * setter of return screen id
     */
    public void setReturnScreenId(String mReturnScreenId) {
        this.mReturnScreenId = mReturnScreenId;
    }
    /**
     * getter of has return
     */
    public boolean isHasReturn(){
        return mHasReturn;
    }
    /**
     * getter of has save
     */
    public boolean isHasSave(){
        return mHasSave;
    }
    /**
     * getter of has action bar
     */
    public boolean isHasActionBar(){
        return mHasActionBar;
    }
    /**
     * getter of has footer
     */
    public boolean isHasFooter(){
        return mHasFooter;
    }
}
