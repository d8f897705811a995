/*
 * Links a page name to the view that draws it, for one of two view types. Each constructor fills
 * only one of drawView and tstudyDrawView and leaves the other null, so callers check which is
 * non-null.
 */
package com.syvovik.huiban.penlibrary.data;

import com.syvovik.huiban.penlibrary.tql.DrawView;
import com.syvovik.huiban.penlibrary.tsd.TstudyDrawView;

public class DrawViewBean {
    private String pageName;
    private DrawView drawView;
    private TstudyDrawView tstudyDrawView;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public DrawView getDrawView() {
        return drawView;
    }

    public void setDrawView(DrawView drawView) {
        this.drawView = drawView;
    }

    public TstudyDrawView getTstudyDrawView() {
        return tstudyDrawView;
    }

    public void setTstudyDrawView(TstudyDrawView tstudyDrawView) {
        this.tstudyDrawView = tstudyDrawView;
    }

    /**
     * Sets drawView only; tstudyDrawView stays null until setTstudyDrawView is called.
     */
    public DrawViewBean(String pageName, DrawView drawView) {
        this.pageName = pageName;
        this.drawView = drawView;
    }

    public DrawViewBean(String pageName, TstudyDrawView tstudyDrawView) {
        this.pageName = pageName;
        this.tstudyDrawView = tstudyDrawView;
    }
}
