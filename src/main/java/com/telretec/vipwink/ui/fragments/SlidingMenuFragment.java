/*
 * Builds the app's sliding navigation menu as an expandable list of fixed top-level entries, and
 * fills the categories entry with child rows fetched in the background from the tags endpoint.
 * Tapping a row builds an Intent from that entry and starts it through the host activity, which
 * must implement FragmentActivityInterface. On resume, if Twitter credentials are stored but no
 * account is loaded, the fragment logs in again in the background; an HTTP error there logs the
 * user out and sends them to the login screen. Background work is tagged by id so that onDetach
 * can cancel it.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.AccountResource;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.TagResource;
import com.telretec.vipwink.ui.AbstractBaseActivity;
import com.telretec.vipwink.ui.activities.phone.CelebrityActivity_;
import com.telretec.vipwink.ui.activities.phone.ComposeActivity_;
import com.telretec.vipwink.ui.activities.phone.LogoutActivity_;
import com.telretec.vipwink.ui.activities.phone.ProfileActivity_;
import com.telretec.vipwink.ui.activities.phone.WinkActivity_;
import com.telretec.vipwink.utilities.IndexedHashMap;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * AndroidAnnotations generates a subclass that inflates this layout, injects the annotated fields
 * and calls afterViews once the views are bound.
 */
@EFragment(R.layout.fragment_sliding_menu)
public class SlidingMenuFragment extends AbstractFragment {

    private static final Logger log = LoggerFactory.getLogger(SlidingMenuFragment.class);

    @RestService
    protected AccountRestClient accountRestClient;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;

    /**
     * Applied to the REST client's RestTemplate in onResume before the background login call uses
     * it.
     */
    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    @ViewById(R.id.slide_menu_expandable_list_view)
    ExpandableListView slideMenuListView;

    /**
     * Shared by the adapter, both click listeners and assignCategories: keys are top-level rows
     * and values are their child rows, both read by position.
     */
    private IndexedHashMap<MenuItem, List<MenuItem>> menuItemListMap;

    private MenuAdapter adapter;

    /**
     * Set in onAttach and also used from background threads to reach the analytics tracker.
     */
    private FragmentActivityInterface fragmentActivityInterface;

    @AfterViews
    protected void afterViews()
    {
        // The menu must be built first, because categoriesService later appends to the list at
        // index 1 of the map created here.
        initializeSlidingMenu();
        categoriesService();
    }


    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        // Fails at attach time if the host does not implement the interface, with a message naming
        // the activity.
        try {
            fragmentActivityInterface = (FragmentActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                                                 + " must implement FragmentActivityInterface");
        }
    }


    public void onResume()
    {
        super.onResume();
        // The logged-in flag must be null, not merely false. After an HTTP login failure it is set
        // to false, so later resumes skip this retry; after any other failure it is left unchanged
        // and the next resume tries again.
        if ((vipWinkAuthStore.getAccountResource() == null) &&
                (vipWinkAuthStore.getLoggedIn() == null) &&
                ((vipWinkAuthStore.getTwitterId() != null) &&
                        (vipWinkAuthStore.getTwitterToken() != null) &&
                        (vipWinkAuthStore.getTwitterSecret() != null))) {

            // The interceptor is configured before the background login so that the login request
            // goes through it.
            RestTemplate restTemplate = accountRestClient.getRestTemplate();
            vipWinkRestInterceptor.configureRestTemplate(restTemplate);
            refreshLoginInBackground();
        }
    }


    public void onDetach()
    {
        super.onDetach();

        // The ids match the @Background annotations below; true interrupts a task that is already
        // running.
        BackgroundExecutor.cancelAll("categories", true);
        BackgroundExecutor.cancelAll("slidingMenuBackground", true);
    }

    protected void initializeSlidingMenu()
    {
        this.adapter = new MenuAdapter(context, initializeMenuList());
        slideMenuListView.setAdapter(adapter);

        slideMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id)
            {

                // Positions index straight into the map: group position selects the child list,
                // child position the row within it.
                menuItemListMap.get(groupPosition).get(childPosition).navigateToActivity(context);
                return false;
            }


        });

        slideMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id)
            {
                // Returning true stops the list's default toggle, since this handler expands or
                // collapses the group itself so that it can rotate the arrow alongside.
                boolean isHandled = true;

                if (menuItemListMap.get(groupPosition).size() > 0) {

                    View arrowIcon = v.findViewById(R.id.row_arrow);

                    if (parent.isGroupExpanded(groupPosition)) {
                        // The rotation is relative, so collapsing undoes the 90 degrees added on
                        // expand, provided each toggle goes through this handler.
                        ViewPropertyAnimator.animate(arrowIcon).setDuration(50).rotationBy(-90);
                        parent.collapseGroup(groupPosition);
                    } else {
                        ViewPropertyAnimator.animate(arrowIcon).setDuration(50).rotationBy(90);
                        parent.expandGroup(groupPosition);

                    }


                } else {
                    // A group with no children acts as a plain link; returning false leaves the
                    // event to the list's default handling.
                    isHandled = false;
                    menuItemListMap.getKey(groupPosition).navigateToActivity(context);
                }

                return isHandled;
            }
        });
    }

    @UiThread
    protected void failedLoginNavigation(final Exception ex)
    {

        // This runs later on the UI thread, so the fragment may have lost its context by then; in
        // that case nothing is shown.
        if (context != null) {

            Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();

            //If something is wrong with the account, forward to loginActivity.
            vipWinkAuthStore.logout();
            ((AbstractBaseActivity) context).navigateToLogin(context);
        }
    }


    @Background(id = "slidingMenuBackground")
    protected void refreshLoginInBackground()
    {
        try {
            // On success the stored account becomes non-null, so the next onResume check no longer
            // triggers a login.
            AccountResource accountResource = accountRestClient.login(vipWinkAuthStore.getTwitterToken(), vipWinkAuthStore.getTwitterSecret());
            vipWinkAuthStore.setAccountResource(accountResource);
        } catch (HttpStatusCodeException ex) {
            Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.LOGGING_IN + "-" + ex.getMessage() + "-" + this.getClass().getSimpleName()).setFatal(false).build());
            // Marks the failure so the onResume retry condition stays false from now on.
            vipWinkAuthStore.setLoggedIn(false);
            failedLoginNavigation(ex);
        } catch (Exception e) {
            Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
            // Non-HTTP failures are only reported and shown, leaving the stored auth state as it
            // was.
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.LOGGING_IN + "-" + e.getMessage() + "-HARDEXCEPTION:" + this.getClass().getSimpleName()).setFatal(false).build());


            show(e);

        }
    }


    @Background(id = "categories")
    protected void categoriesService()
    {
        try {
            // If this fails, the categories group keeps no children, so it draws without an arrow
            // and a tap opens CelebrityActivity_ with no filter extra.
            BaseCollectionResource<TagResource> tagCollection = accountRestClient.tags("CATEGORY");
            assignCategories(tagCollection.getResourceList());
        } catch (Exception e) {
            Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
            t.send(new HitBuilders.ExceptionBuilder().setDescription(AppTrackerName.LIST_BY_CAT + "-" + e.getMessage() + "-" + this.getClass().getSimpleName()).setFatal(false).build());
            show(e);
        }
    }

    @UiThread
    protected void assignCategories(List<TagResource> tagResources)
    {

        for (TagResource tag : tagResources) {
            // Category rows always go into the second group (index 1), so the "categories_groups"
            // entry built in initializeMenuList must stay at that position. A fetched tag carries
            // only strings, so its row is built with the dynamic title and icon and no resource
            // ids.
            menuItemListMap.get(1).add(
                                              new MenuItem(tag.getFriendlyName(), tag.getIconUrl(), CelebrityActivity_.class).addExtra("filter", tag.getValue()));
        }

        // Appended after the fetched tags, so the "all" row is always last. For example, two tags
        // give three children, with "all" at index 2.
        menuItemListMap.get(1).add(new MenuItem(R.string.all, R.drawable.gurus, CelebrityActivity_.class).addExtra("filter", "all"));
        // The list is drawn already, so it is told of the new rows.
        adapter.notifyDataSetChanged();
    }

    private IndexedHashMap<MenuItem, List<MenuItem>> initializeMenuList()
    {

        // The field and the adapter share this same map object, which is why later additions show
        // after notifyDataSetChanged.
        this.menuItemListMap = new IndexedHashMap<MenuItem, List<MenuItem>>();

        menuItemListMap.put(new MenuItem(R.string.view_winks, R.drawable.view_winks, WinkActivity_.class), new ArrayList<MenuItem>());
        menuItemListMap.put(new MenuItem(R.string.categories_groups, R.drawable.categories, CelebrityActivity_.class), new ArrayList<MenuItem>());

        MenuItem profile = new MenuItem(R.string.my_profile, R.drawable.profile, ProfileActivity_.class);

        menuItemListMap.put(profile, new ArrayList<MenuItem>());

        // Checked only once, when the menu is built. A celebrity account gets a compose row before
        // logout, which shifts logout from index 3 to 4.
        if (vipWinkAuthStore.isCeleb()) {
            menuItemListMap.put(new MenuItem(R.string.compose, R.drawable.compose, ComposeActivity_.class), new ArrayList<MenuItem>());
        }

        menuItemListMap.put(new MenuItem(R.string.logout, R.drawable.logout, LogoutActivity_.class), new ArrayList<MenuItem>());
        return menuItemListMap;
    }

    private MenuItem menuItemOf(int title, int imgRes, Class activity)
    {
        return new MenuItem(title, imgRes, activity);
    }

    /**
     * Lets the background methods show an error toast on the UI thread.
     */
    @UiThread
    protected void show(Exception e)
    {
        showErrorToast(e);
    }


    /**
     * Lombok generates accessors, equals, hashCode and toString, plus a constructor taking all six
     * fields. The class is an inner class so that navigateToActivity can read the outer auth store
     * and host interface.
     */
    private @Data @AllArgsConstructor
    class MenuItem {

        /**
         * Holds a string resource id, or 0 when the row was built from fetched strings. The
         * adapter falls back to the dynamic value when the id is not positive, and the icon fields
         * work the same way.
         */
        private int title;
        private String titleDynamic;

        private int iconRes;
        private String iconResDynamic;

        private Class activity;

        private Map<String, String> extras;

        public MenuItem(int title, int iconRes, Class activity)
        {
            this.title = title;
            this.iconRes = iconRes;
            this.activity = activity;
        }

        public MenuItem(String title, String iconRes, Class activity)
        {
            this.titleDynamic = title;
            this.iconResDynamic = iconRes;
            this.activity = activity;
        }

        /**
         * The map is created only when the first extra arrives. Reusing a key replaces its value,
         * and the method returns this so calls can be chained.
         */
        public MenuItem addExtra(String key, String value)
        {
            if (extras == null) {
                extras = new HashMap<String, String>();
            }

            extras.put(key, value);
            return this;
        }

        private void navigateToActivity(Context context)
        {

            Intent i = new Intent(context, activity);
            // Every menu intent carries this flag set to false; any extras are then added as
            // string extras.
            i.putExtra("detailFragmentSelected", false);

            if (extras != null) {
                for (String item : extras.keySet()) {
                    i.putExtra(item, extras.get(item));
                }
            }

            // The profile row is recognised by its title resource id, and the current account id
            // is attached to it.
            if (title == R.string.my_profile) {
                i.putExtra("accountId", vipWinkAuthStore.getAccountId());
            }

            fragmentActivityInterface.startActivity(i);
        }
    }


    private class MenuAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater layoutInflater;
        private final IndexedHashMap<MenuItem, List<MenuItem>> itemList;

        public MenuAdapter(Context context, IndexedHashMap<MenuItem, List<MenuItem>> itemList)
        {
            layoutInflater = LayoutInflater.from(context);
            this.itemList = itemList;
        }

        @Override
        public MenuItem getChild(int groupPosition, int childPosition)
        {
            return itemList.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Positions double as ids; hasStableIds reports these as stable.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return itemList.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Holder pattern: a new row stores its looked-up views in its tag, and a recycled row
            // reads them back instead of searching again.
            View resultView = convertView;
            ViewHolder holder;

            if (resultView == null) {
                resultView = layoutInflater.inflate(R.layout.slide_menu_row, null);
                holder = new ViewHolder();

                holder.textLabel = (TextView) resultView.findViewById(R.id.row_title);
                holder.icon = (ImageView) resultView.findViewById(R.id.row_icon);

                resultView.setTag(holder);

                // Indents child rows. The padding is set only on fresh inflation, so a recycled
                // row keeps whatever padding it already had.
                resultView.setPadding(50, 0, 0, 0);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }

            MenuItem item = getChild(groupPosition, childPosition);

            if (item.getTitle() > 0) {
                holder.textLabel.setText(item.getTitle());
            } else {
                holder.textLabel.setText(item.getTitleDynamic());
            }

            if (item.getIconRes() > 0) {
                holder.icon.setImageResource(item.getIconRes());
            } else {
                // Fetched icons are URLs, loaded through AQuery with memory and file caching both
                // turned off.
                aQuery = new AQuery(holder.icon);
                aQuery.id(holder.icon).image(item.getIconResDynamic(), false, false);

            }

            return resultView;
        }

        @Override
        public MenuItem getGroup(int groupPosition)
        {
            return itemList.getKey(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return itemList.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View theConvertView, ViewGroup parent)
        {
            View resultView = theConvertView;
            ViewHolder holder;

            if (resultView == null) {
                resultView = layoutInflater.inflate(R.layout.slide_menu_row, null);
                holder = new ViewHolder();

                holder.textLabel = (TextView) resultView.findViewById(R.id.row_title);
                holder.icon = (ImageView) resultView.findViewById(R.id.row_icon);
                holder.arrow = (ImageView) resultView.findViewById(R.id.row_arrow);

                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }


            MenuItem item = getGroup(groupPosition);
            // Only the resource-id fields are read, since every group row is built with the int
            // constructor in initializeMenuList.
            holder.textLabel.setText(item.getTitle());
            holder.icon.setImageResource(item.getIconRes());

            // The arrow shows only on a group with children; a recycled view hides it again.
            if (getChildrenCount(groupPosition) > 0) {
                holder.arrow.setVisibility(View.VISIBLE);
            } else {
                holder.arrow.setVisibility(View.GONE);
            }

            return resultView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        private final class ViewHolder {

            TextView textLabel;
            ImageView icon;
            ImageView arrow;
        }

    }

    /**
     * Must be implemented by the host activity. An Activity's own startActivity(Intent) already
     * satisfies the first method.
     */
    public interface FragmentActivityInterface {

        void startActivity(final Intent intent);

        public Tracker getTracker(TrackerName name);
    }
}
