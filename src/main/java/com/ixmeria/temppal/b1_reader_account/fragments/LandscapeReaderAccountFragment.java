/*
 * Shows one reader account as a two-page pager, an image page and a chart page, for the user whose
 * login name arrives in the host activity's intent. onCreateView injects the BleManager, loads the
 * user from RealmDataStore, captures the current time and the connection state once, and hands
 * them to both page builders. Page selection and onResume reload the user by login name. An
 * event-bus subscription recomputes the connection state, and onDestroyView releases that
 * subscription.
 */
package com.ixmeria.temppal.b1_reader_account.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.pager.NavigableViewPager;

import java.util.Arrays;

import rx.functions.Func1;

public class LandscapeReaderAccountFragment extends android.support.v4.app.Fragment {

    /**
     * Reloaded from RealmDataStore by its own login name on resume and on every page selection, so
     * later reads see stored changes.
     */
    private RealmKiiUser user;

    private NavigableViewPager pager;
    /**
     * Holds the moment onCreateView ran; the same instant goes to both page builders and is not
     * refreshed afterwards.
     */
    private org.joda.time.DateTime preferences;
    /**
     * Connection state for the user's login name, read once for the chart page and recomputed on
     * each matching bus event.
     */
    private Boolean isAccountLinked;

    /**
     * Holds the bus subscription made in onCreateView; onDestroyView swaps it for a new instance.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * Package-private so the members injector can assign it directly; it must be set before
     * onCreateView reads it.
     */
    BleManager userRepository;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reader_account, container, false);

        // Must run before userRepository is used below, otherwise isConnected would be called on
        // null.
        MyApp.getAppComponent().inject(this);

        String userLoginName = getActivity().getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        // The intent must carry a login name that matches a stored user; if the store returns
        // null, user.getLoginName() below throws NullPointerException.
        user = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
        preferences = org.joda.time.DateTime.now();
        isAccountLinked = userRepository.isConnected(user.getLoginName());

        pager = ((NavigableViewPager) view.findViewById(R.id.pager));
        // List order fixes the tab indexes: 0 is the image page, 1 the chart page.
        pager.setPagers(Arrays.asList(
                ImagePagerView.createPage(user, preferences),
                ChartPagerView.createPage(user, preferences, isAccountLinked)));
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the pager still handles it
                // itself.
                return false;
            }
        });
        pager.setCurrentTab(0);
        // With swiping off, pages change only through calls such as setCurrentTab, which report to
        // the listener below.
        pager.setViewPagerSwipe(false);
        pager.setListener(new NavigableViewPager.PageSelectedListener() {

            // The index selects a builder by the list order above, so it must be 0 or 1.
            @Override
            public void onPageSelected(int tabIndex) {
                // Refresh user data :
                user = RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName());

                // Notify the selected page :
                pager.getBuilders().get(tabIndex).onRelease();
            }
        });

        // Refresh the connection state when a matching event arrives :
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData data) {
                        // Only events whose timestamp equals exactly 1001 pass; all others are
                        // dropped.
                        return (data.getTimestamp() == 1001L);
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData data) {
                        // Uses the current user field, which page selection or onResume may have
                        // reloaded.
                        isAccountLinked = userRepository.isConnected(user.getLoginName());
                    }
                })
        );

        return view;
    }


    /**
     * Each time the fragment resumes, the user is reloaded and the pager returns to the image tab,
     * even if it was left on the chart tab.
     */
    @Override public void onResume() {
        super.onResume();

        // Refresh data :
        user = RealmDataStore.INSTANCE.getUserByLoginName(user.getLoginName());

        // Go back to the first tab :
        pager.setCurrentTab(0);
    }

    @Override
    public void onDestroyView() {
        subscriptions.unsubscribe();
        // An unsubscribed CompositeSubscription immediately unsubscribes anything added to it
        // later, so a fresh one is needed if the view is created again.
        subscriptions = new rx.subscriptions.CompositeSubscription();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
