/*
 * Shared base for wink list screens that fills a header of up to five trending accounts and a list
 * of wink items, with all view work on the UI thread. Subclasses fetch data off the UI thread,
 * store the paging cursor in the protected fields, then call createListUI once and updateListUI
 * for each later page. Header images call navigateToProfile on the host activity, which onAttach
 * requires to implement FragmentActivityInterface and onDetach releases.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.listitems.WinkItem;
import com.telretec.vipwink.utils.TrackerName;
import com.telretec.vipwink.utils.WinksAdapter;

import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(R.layout.fragment_winks)
public abstract class ResultsFragment extends AbstractListFragment {
    private static final Logger log = LoggerFactory.getLogger(ResultsFragment.class);

    private static final Pattern PATTERN = Pattern.compile("(.*?)(#\\w*)(\\s??.*?)");

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    @RestService
    protected WinkRestClient winkRestClient;

    protected FragmentActivityInterface fragmentActivityInterface;

    /**
     * Paging cursor for the next page: subclasses copy this URL and the key and index fields below
     * from each page response, and SearchResultsFragment requests no further page while the URL is
     * null.
     */
    protected String queryParamUrl;

    protected Long tableIndex;

    protected String hashKeyName;

    protected String hashKeyValue;

    protected String rangeKeyName;

    protected String rangeKeyValue;

    /**
     * Callbacks the host activity must provide; onAttach enforces this with a cast.
     */
    public interface FragmentActivityInterface {

        void navigateToProfile(Long profileAccountId);

        Tracker getTracker(TrackerName appTracker);
    }

    /**
     * REUSE runs the body at once when called on the UI thread and posts it otherwise, so
     * background loaders can call it directly; isAdded keeps it from touching resources after the
     * fragment has left its activity.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void updateHeaderUI(List<AccountResource> trendingAccounts) {
        if (isAdded()) {
            AQuery aq = new AQuery(context);
            // Converts 50 dp to pixels for the image target width; at density 2.0 this gives
            // 100.0, which rounds to 100.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            final int px = Math.round(pixels);
            // Only positions 0 to 4 have header slots, so an account at index 5 or later matches
            // no case and is skipped, and with fewer than five accounts the unused slots are left
            // as they were.
            int size = trendingAccounts.size();
            for (int i = 0; i < size; i++) {
                // Declared final so each anonymous click listener captures its own account.
                final AccountResource resource = trendingAccounts.get(i);
                switch (i) {
                    case 0:
                        // Prefers the profile picture and falls back to the first picture URL when
                        // it is null; AQuery loads it with memory and file caching off, scaled to
                        // the px width, with no fallback resource.
                        aq.id(R.id.imageView1).image(resource.getProfilePicture() != null ? resource.getProfilePicture() : resource.getPicture1Url(), false, false, px, 0).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentActivityInterface.navigateToProfile(resource.getResourceId());
                            }
                        });
                        aq.id(R.id.trendImageCaption1).getTextView().setText("@" + resource.getDisplayScreenName());
                        break;
                    // Cases 1 to 4 repeat case 0 for the next image view and caption.
                    case 1:
                        aq.id(R.id.imageView2).image(resource.getProfilePicture() != null ? resource.getProfilePicture() : resource.getPicture1Url(), false, false, px, 0).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentActivityInterface.navigateToProfile(resource.getResourceId());
                            }
                        });
                        aq.id(R.id.trendImageCaption2).getTextView().setText("@" + resource.getDisplayScreenName());
                        break;
                    case 2:
                        aq.id(R.id.imageView3).image(resource.getProfilePicture() != null ? resource.getProfilePicture() : resource.getPicture1Url(), false, false, px, 0).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentActivityInterface.navigateToProfile(resource.getResourceId());
                            }
                        });
                        aq.id(R.id.trendImageCaption3).getTextView().setText("@" + resource.getDisplayScreenName());
                        break;
                    case 3:
                        aq.id(R.id.imageView4).image(resource.getProfilePicture() != null ? resource.getProfilePicture() : resource.getPicture1Url(), false, false, px, 0).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentActivityInterface.navigateToProfile(resource.getResourceId());
                            }
                        });
                        aq.id(R.id.trendImageCaption4).getTextView().setText("@" + resource.getDisplayScreenName());
                        break;
                    case 4:
                        aq.id(R.id.imageView5).image(resource.getProfilePicture() != null ? resource.getProfilePicture() : resource.getPicture1Url(), false, false, px, 0).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragmentActivityInterface.navigateToProfile(resource.getResourceId());
                            }
                        });
                        aq.id(R.id.trendImageCaption5).getTextView().setText("@" + resource.getDisplayScreenName());
                        break;
                }
            }
        }
    }

    /**
     * Builds a fresh adapter from the first page and attaches it, replacing any earlier adapter
     * and its items; the fragment itself is registered as the list's scroll listener.
     */
    @UiThread
    protected void createListUI(List<WinkStreamResource> winkResources, ListView winkList) {
        if (isAdded()) {
            adapter = new WinksAdapter(context, this);

            for (WinkStreamResource winkResource: winkResources) {
                adapter.add(new WinkItem(winkResource));
            }

            winkList.setAdapter(adapter);
            winkList.setOnScrollListener(this);
        }
    }

    /**
     * Appends a later page to the adapter already on the list, so createListUI must have run for
     * this list first.
     */
    @UiThread
    protected void updateListUI(List<WinkStreamResource> winkStreamResources, ListView winkList) {
        if (isAdded()) {
            WinksAdapter adapter = (WinksAdapter)winkList.getAdapter();

            for (WinkStreamResource winkResource: winkStreamResources) {
                adapter.add(new WinkItem(winkResource));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Rethrows with a message naming the activity when it does not implement the interface.
        try {
            fragmentActivityInterface = (FragmentActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentActivityInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the host reference once the fragment no longer belongs to an activity.
        fragmentActivityInterface = null;
    }
}
