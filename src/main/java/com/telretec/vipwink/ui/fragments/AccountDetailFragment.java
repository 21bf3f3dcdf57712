/*
 * Builds the profile screen for the account the host activity supplies. onResume picks a list by
 * role: celebrities get their wink stream and everyone else gets the celebrities they follow.
 * Either fetch runs on a background thread and hands its result to a UI-thread method, while
 * setProfile fills in the header fields. The first wink fetch stores a paging cursor in six
 * fields, and loadAdditionalListItems sends that cursor back, replaces it with the new one and
 * appends the page. The host must implement FragmentActivityInterface: onAttach enforces this, and
 * onDetach cancels the background tasks and drops the reference.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.FollowResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.listitems.AccountItem;
import com.telretec.vipwink.ui.listitems.CelebAccountItem;
import com.telretec.vipwink.ui.listitems.WinkItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;
import com.telretec.vipwink.utils.WinksAdapter;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Shows the details of an account profile
 * Users can logout from profile page
 */
@EFragment(R.layout.fragment_profile)
public class AccountDetailFragment extends AbstractListFragment {
    private final static Logger log = LoggerFactory.getLogger(AccountDetailFragment.class);

    /**
     * Contract the host activity must meet: it supplies the analytics tracker, the account being
     * shown, and the logout action.
     */
    public interface FragmentActivityInterface {
        Tracker getTracker(TrackerName appTracker);

        AccountItem getAccountItem();

        void logout();
    }

    @RestService
    protected AccountRestClient accountRestClient;
    @RestService
    protected WinkRestClient winkRestClient;
    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    @ViewById(R.id.celebWinkList)
    protected ListView celebWinkList;

    @ViewById(R.id.followList)
    protected ListView followList;

    /**
     * Set in onAttach and cleared in onDetach, so background error handlers check it for null
     * before sending a tracker hit.
     */
    private FragmentActivityInterface fragmentActivityInterface;

    /**
     * Together with the next five fields, this is the paging cursor from the latest wink response.
     * Each successful wink fetch overwrites all six fields.
     */
    protected String hashKeyName;
    protected String hashKeyValue;
    protected String rangeKeyName;
    protected String rangeKeyValue;
    protected Long tableIndex;
    /**
     * Acts as the "more pages" flag: while it is null, loadAdditionalListItems does nothing.
     */
    protected String queryParamUrl;

    @Override
    public void onResume() {
        super.onResume();

        // Asks the host for the account on every resume, so the list and header follow whatever
        // account the host returns now.
        AccountItem account = fragmentActivityInterface.getAccountItem();

        // a celebrity sees the wink stream, other users the celebrities they follow
        if (account.getRole().toUpperCase().equals(AccountResource.Roles.CELEB.toString())) {
            winksService();
        } else {
            followsService();
        }

        // Both fetches above return at once because they run in the background, so the header is
        // filled without waiting for the network.
        setProfile();
    }

    @Override
    @Background(id = "loadAdditionalListItems")
    void loadAdditionalListItems() {
        // A null queryParamUrl means the last response gave no further page, or no wink fetch has
        // run yet, so nothing is requested.
        if (queryParamUrl != null) {
            try {
                // Sends the cursor saved by the previous response so the server continues after
                // the last page shown.
                BaseCollectionResource<WinkStreamResource> winksWrapper = winkRestClient.winks(vipWinkAuthStore.getAccountId(), hashKeyName, hashKeyValue, rangeKeyName, rangeKeyValue, tableIndex);

                // All six cursor fields are replaced together, so the next call asks for the page
                // after this one.
                queryParamUrl = winksWrapper.getQueryParamUrl();
                tableIndex = winksWrapper.getTableIndex();
                hashKeyName = winksWrapper.getHashKeyName();
                hashKeyValue = winksWrapper.getHashKeyValue();
                rangeKeyName = winksWrapper.getRangeKeyName();
                rangeKeyValue = winksWrapper.getRangeKeyValue();

                List<WinkStreamResource> winks = winksWrapper.getResourceList();
                updateWinkListUI(winks);
            } catch (Exception e) {
                log.error("failed to get the next page of the wink stream", e);
                showErrorToast(e);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the host contract at attach time. The rethrown exception names the
            // activity so the cause is clear.
            fragmentActivityInterface = (FragmentActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentActivityInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each id matches a @Background id. Passing true also interrupts tasks that are already
        // running, so fewer callbacks run after detach.
        BackgroundExecutor.cancelAll("followers", true);
        BackgroundExecutor.cancelAll("follows", true);
        BackgroundExecutor.cancelAll("loadAdditionalListItems", true);
        BackgroundExecutor.cancelAll("winks", true);
        fragmentActivityInterface = null;
    }

    @AfterInject
    protected void afterInject() {
        // Runs once the REST clients and beans are injected, so both clients' templates are set up
        // by the interceptor bean before any request.
        RestTemplate accountRestTemplate = accountRestClient.getRestTemplate();
        RestTemplate winkRestTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(accountRestTemplate);
        vipWinkRestInterceptor.configureRestTemplate(winkRestTemplate);
    }

    @Background(id = "winks")
    protected void winksService() {
        try {
            // First page, fetched without cursor arguments. The cursor it returns is what lets
            // loadAdditionalListItems continue.
            BaseCollectionResource<WinkStreamResource> winkResources = winkRestClient.winks(vipWinkAuthStore.getAccountId());
            queryParamUrl = winkResources.getQueryParamUrl();
            tableIndex = winkResources.getTableIndex();
            hashKeyName = winkResources.getHashKeyName();
            hashKeyValue = winkResources.getHashKeyValue();
            rangeKeyName = winkResources.getRangeKeyName();
            rangeKeyValue = winkResources.getRangeKeyValue();
            createWinkListUI(winkResources.getResourceList());
        } catch (Exception e) {
            // Reached on a background thread. If the fragment was detached in the meantime,
            // fragmentActivityInterface is null at this point, and no hit is sent.
            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(AppTrackerName.WINK_STREAM + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                        .setFatal(false)
                        .build());
            }
            log.error("failed to get wink stream", e);
            showErrorToast(e);
        }
    }

    @Background(id = "follows")
    protected void followsService() {
        try {
            // Follows come back as a single list: no cursor is stored, and the follow list is
            // never extended.
            BaseCollectionResource<FollowResource> followResources = accountRestClient.follows(vipWinkAuthStore.getAccountId());
            createCelebListUI(followResources.getResourceList());
        } catch (Exception e) {
            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(AppTrackerName.FOLLOW + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                        .setFatal(false)
                        .build());
            }
            log.error("Failed to get celebrities user follows", e);
            showErrorToast(e);
        }
    }

	/*
     * User Interface displays
	 */

    /**
     * Assign the account details to the fields on the UI
     */
    @UiThread
    protected void setProfile() {
        // UI-thread methods can run after the fragment is detached, so each one checks isAdded
        // before touching views.
        if (isAdded()) {
            AccountItem accountItem = fragmentActivityInterface.getAccountItem();
            AQuery aq = new AQuery(getView());

            // Converts 320dp to pixels for the image's target width. For example, at density 2.0
            // this gives 640.0, rounded to 640. Both AQuery cache flags are passed as false.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            int px = Math.round(pixels);
            aq.id(R.id.profileImageView).image(accountItem.getProfileThumbnail(), false, false, px, 0);

            aq.id(R.id.fullName).text(accountItem.getName());
            aq.id(R.id.winkHashTag).text("@" + accountItem.getUsername());
            aq.id(R.id.description).text(accountItem.getDescription());
            aq.id(R.id.followingCount).text("FOLLOWING: " + accountItem.getFollowingCount());
            // Only a celebrity shows a follower count. For other roles the view is made invisible,
            // which keeps its space in the layout.
            if(accountItem.getRole().toLowerCase().equals("celeb"))
                aq.id(R.id.followerCount).text("FOLLOWERS: " + accountItem.getFollowerCount());
            else
                aq.id(R.id.followerCount).invisible();
            aq.id(R.id.logoutButton).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the host reference when the click happens, not when the listener is
                    // set.
                    fragmentActivityInterface.logout();
                }
            });
        }
    }

    /**
     * Creates the list of winks in the wink stream
     */
    @UiThread
    protected void createWinkListUI(List<WinkStreamResource> winkResources) {
        if (isAdded()) {
            // Replaces the inherited adapter field. updateWinkListUI later reads the adapter back
            // from the ListView, not from this field.
            adapter = new WinksAdapter(getActivity(), this);
            for (WinkStreamResource winkResource : winkResources) {
                adapter.add(new WinkItem(winkResource));
            }

            celebWinkList.setAdapter(adapter);
            // The fragment itself receives the scroll events of the wink list. The follow list
            // gets no scroll listener.
            celebWinkList.setOnScrollListener(this);

            // Only one of the two lists is visible at a time. createCelebListUI swaps them the
            // other way.
            celebWinkList.setVisibility(View.VISIBLE);
            followList.setVisibility(View.GONE);
        }
    }

    @UiThread
    protected void updateWinkListUI(List<WinkStreamResource> winkStreamResources) {
        if (isAdded()) {
            // Relies on createWinkListUI having installed a WinksAdapter on this list first. Pages
            // are appended to the existing adapter, so rows already shown stay in place.
            adapter = (WinksAdapter) celebWinkList.getAdapter();

            for (WinkStreamResource winkResource : winkStreamResources) {
                adapter.add(new WinkItem(winkResource));
            }
        }
    }

    /**
     * Creates the list of celebrities a user follows
     */
    @UiThread
    protected void createCelebListUI(List<FollowResource> followResources) {
        if (isAdded()) {
            // A local adapter, kept apart from the inherited adapter field that the wink paging
            // uses.
            AccountAdapter adapter = new AccountAdapter(getActivity());
            for (FollowResource followResource : followResources) {
                adapter.add(new CelebAccountItem(followResource));
            }

            followList.setAdapter(adapter);

            followList.setVisibility(View.VISIBLE);
            celebWinkList.setVisibility(View.GONE);
        }
    }

    /**
     * Binds followed celebrities to rows of the follow list and forwards row clicks to the
     * inherited item-click listener.
     */
    private class AccountAdapter extends ArrayAdapter<AccountItem> {
        private final LayoutInflater layoutInflater;

        public AccountAdapter(final Context context) {
            // getView inflates fragment_follow_row itself, so the resource argument given to the
            // base class is not used for list rows.
            super(context, 0);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View resultView = convertView;
            final ViewHolder holder;

            if (resultView == null) {
                resultView = layoutInflater.inflate(R.layout.fragment_follow_row, null);
                holder = new ViewHolder();
                holder.name = (TextView) resultView.findViewById(R.id.followName);
                holder.username = (TextView) resultView.findViewById(R.id.followUser);
                // The tag keeps the looked-up TextViews, so recycled rows skip findViewById.
                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }

            AccountItem item = getItem(position);
            holder.name.setText("@" + item.getName());
            holder.username.setText(item.getUsername());

            // The listener is set again on every bind, so a recycled row reports its current
            // position and not the one it was first made for.
            setOnClickListener(resultView, position);

            return resultView;
        }

        private void setOnClickListener(final View resultView, final int position) {
            resultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemSelected(getItem(position));
                }
            });
        }

        private final class ViewHolder {
            TextView name;
            TextView username;
        }
    }
}
