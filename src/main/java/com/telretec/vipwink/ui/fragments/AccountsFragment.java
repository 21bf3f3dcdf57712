/*
 * Lists the celebrities that match a filter text the host activity supplies. onResume shows the
 * filter text and starts a background fetch. The result becomes AccountItems in a ProfileAdapter,
 * which is set on the list on the UI thread. Row clicks go to the inherited item-click listener.
 * The host must implement FragmentActivityInterface, and onDetach cancels the fetch and drops the
 * host reference.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.ui.listitems.AccountItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Shows the list of celebrities matching the filter text
 * Clicking on a celebrity passes it to the item click listener
 */
@EFragment(R.layout.fragment_celebrities)
public class AccountsFragment extends AbstractListFragment {
    private final static Logger log = LoggerFactory.getLogger(AccountsFragment.class);

    /**
     * Host contract: the analytics tracker and the current filter text.
     */
    public interface FragmentActivityInterface {
        Tracker getTracker(TrackerName appTracker);

        String getFilterText();
    }

    @RestService
    protected AccountRestClient accountRestClient;

    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    @ViewById(R.id.celebrityList)
    protected ListView celebrityList;

    @ViewById(R.id.filterText)
    protected TextView filterTextView;

    private FragmentActivityInterface fragmentActivityInterface;

    /**
     * Sets up the account client's template through the interceptor bean once injection is done,
     * before onResume can start a fetch.
     */
    @AfterInject
    protected void afterInject() {
        RestTemplate restTemplate = accountRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
    }

    @AfterViews
    protected void afterViews() {

    }

    @Override
    void loadAdditionalListItems() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentActivityInterface = (FragmentActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentActivityInterface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label shows the filter text now. getCelebrityList reads it from the host again on
        // its background thread.
        filterTextView.setText(fragmentActivityInterface.getFilterText());
        getCelebrityList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the fetch by its @Background id and interrupts it if it is already running.
        BackgroundExecutor.cancelAll("celebrities", true);
        fragmentActivityInterface = null;
    }

    /**
     * Fetches celebrities matching the filter text
     */
    @Background(id = "celebrities")
    protected void getCelebrityList() {
        try {
            // If the fragment was detached before this runs, the null host makes this line throw.
            // The catch then skips the tracker hit because the reference is null.
            BaseCollectionResource<AccountResource> celebrityWrapper = accountRestClient.getList(fragmentActivityInterface.getFilterText());

            List<AccountResource> celebrities = celebrityWrapper.getResourceList();
            updateCelebrityList(celebrities);
        } catch (Exception e) {
            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(AppTrackerName.LIST_BY_CAT + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                        .setFatal(false)
                        .build());
            }
            log.error("failed to get celebrity list", e);
            // Appends the exception's cause. When there is none, the string "null" is appended.
            showToast("failed to get celebrity list" + e.getCause(), true);
        }
    }

    /**
     * Constructs the list of celebrities to display in the UI
     *
     */
    @UiThread
    protected void updateCelebrityList(List<AccountResource> accountResources) {
        if (isAdded()) {
            // A new adapter is built each time, so every fetch replaces the whole list instead of
            // adding to it. The context comes from the inherited field.
            ProfileAdapter adapter = new ProfileAdapter(context);
            for (AccountResource resource : accountResources) {
                AccountItem accountItem = new AccountItem(resource);
                // Copies the resource id into the item's id field as well as passing the resource
                // to the constructor.
                accountItem.id = resource.getResourceId();
                adapter.add(accountItem);
            }

            celebrityList.setAdapter(adapter);
        } else {
            // A result that arrives after detach is dropped and only logged.
            log.error("The fragment does not contain an activity");
        }
    }

    /**
     * Adapts a List of celebrities to display in the ListView on UI
     */
    private class ProfileAdapter extends ArrayAdapter<AccountItem> {
        private final LayoutInflater layoutInflater;

        public ProfileAdapter(final Context context) {
            super(context, R.id.filterText);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View resultView = convertView;
            final ViewHolder holder;

            if (resultView == null) {
                resultView = layoutInflater.inflate(R.layout.fragment_celebrity_row, null);
                holder = new ViewHolder();
                holder.name = (TextView) resultView.findViewById(R.id.profileName);
                holder.profileThumbnail = (ImageView) resultView.findViewById(R.id.profileIcon);
                holder.username = (TextView) resultView.findViewById(R.id.profileHashTag);
                holder.message = (TextView) resultView.findViewById(R.id.profileBody);
                // The tag keeps the looked-up row views, so recycled rows skip findViewById.
                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }

            // AQuery is rooted at the thumbnail view, and the id lookup below finds that same
            // view.
            AQuery aq = new AQuery(holder.profileThumbnail);
            AccountItem item = getItem(position);
            holder.name.setText(item.getName());
            holder.username.setText(item.getUsername());

            // An empty or null description clears the text a recycled row may still show.
            if (StringUtils.isNotEmpty(item.getDescription())) {
                // The description is read as HTML, so markup in it is rendered, not shown as text.
                holder.message.setText(Html.fromHtml(item.getDescription()));
            } else {
                holder.message.setText("");
            }

            // 50dp converted to a pixel target width, e.g. density 3.0 gives 150. The image is
            // loaded with AQuery's caching flags off.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int px = Math.round(pixels);
            aq.id(R.id.profileIcon).image(item.getProfileThumbnail(), false, false, px, 0);

            // The listener is set again on each bind, so recycled rows report their current
            // position.
            setOnClickListener(resultView, position);

            return resultView;
        }

        private void setOnClickListener(final View resultView, final int position) {
            resultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the clicked AccountItem to the inherited listener, which decides what
                    // a selection does.
                    onItemClickListener.onItemSelected(getItem(position));
                }
            });
        }

        private final class ViewHolder {
            TextView name;
            ImageView profileThumbnail;
            TextView username;
            TextView message;
        }
    }
}
