/*
 * Contract for one pager page: it builds the page's ViewGroup and gives its tab title from
 * resources.
 */
package com.ixmeria.temppal.view.pager;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

public interface PageBuilder<T extends ViewGroup> {

    T createView(Context context);

    String getTitle(Resources resources);

    void onRelease();
}
