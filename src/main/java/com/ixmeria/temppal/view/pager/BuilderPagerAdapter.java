/*
 * Turns a list of PageBuilder objects into ViewPager pages. The list size is the page count, and
 * each page view is built by its builder when the pager asks for it, then added to the container.
 * When a page is removed, its view is detached and, for image or chart page views, released.
 */
package com.ixmeria.temppal.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;

import java.util.List;

public class BuilderPagerAdapter extends PagerAdapter {

    private final List<PageBuilder> builders;
    private final Context context;

    BuilderPagerAdapter(Context context, final List<PageBuilder> builders) {
        this.context = context;
        this.builders = builders;
    }

    @Override
    public int getCount() {
        return builders.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The raw PageBuilder type erases T to ViewGroup, so no cast is needed here; a fresh view
        // is built every time the page is instantiated.
        ViewGroup view = builders.get(position).createView(context);
        container.addView(view);
        return view;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        ViewGroup view = (ViewGroup) object;
        if (view instanceof ImagePagerView) {
            ((ImagePagerView) view).release();
        }else if (view instanceof ChartPagerView) {
            ((ChartPagerView) view).release();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity test works because instantiateItem returns the view itself as the page key.
        return view == (object);
    }
}
