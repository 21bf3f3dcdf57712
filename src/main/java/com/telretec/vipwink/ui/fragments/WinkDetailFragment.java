/*
 * Shows one wink at the top, with its picture and tappable text, and a paged list of its replies
 * below, and lets the user post a reply or report the wink or a reply. Each resume dismisses any
 * leftover options dialog, fills the header from the wink the host activity holds, and fetches the
 * first page of replies in the background. That response saves a key cursor, which
 * loadAdditionalListItems sends back to get the next page. Network calls run on background threads
 * and hand results to @UiThread methods that check isAdded before touching views, and onDetach
 * cancels pending requests and drops the host references.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.WinkResource;
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.listitems.BaseListItem;
import com.telretec.vipwink.ui.listitems.WinkItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_wink_detail)
public class WinkDetailFragment extends AbstractListFragment implements MoreOptionsDialogFragment.MoreOptionsDialogListener {

    /**
     * Request code set when linking the options dialog back to this fragment; it is the only value
     * used here.
     */
    private static final int WINK_DETAIL_FRAGMENT = 1;
    private static final Logger log = LoggerFactory.getLogger(WinkDetailFragment.class);
    private static final Pattern PATTERN = Pattern.compile("(.*?)([#@]\\w*)(\\s??.*?)");

    /**
     * Both are set from the host activity in onAttach and nulled in onDetach. The background error
     * handlers check fragmentActivityInterface for null because a request can finish after detach.
     */
    private FragmentActivityInterface fragmentActivityInterface;
    private OnWinkDetailItemClickListener onWinkDetailItemClickListener;

    @ViewById(R.id.winkList)
    protected ListView winkList;

    @RestService
    protected WinkRestClient winkRestClient;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;
    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    /**
     * Paging cursor: these six values are copied from each replies response and sent back
     * unchanged to fetch the next page, and a null queryParamUrl stops further paging.
     */
    protected String queryParamUrl;
    protected Long tableIndex;

    protected String hashKeyName;
    protected String hashKeyValue;

    protected String rangeKeyName;
    protected String rangeKeyValue;
    /**
     * Type tags passed to the options dialog and compared in reportOffense to choose which id gets
     * reported.
     */
    private String REPLY = "reply";
    private String WINK = "wink";

    /**
     * Created by createListUI on the UI thread and cleared in onDetach. updateListUI adds to it
     * without a null check, so it relies on the first page having loaded.
     */
    WinkAdapter adapter = null;

    /**
     * called to configure rest template
     */
    @AfterInject
    protected void afterInject() {
        // Runs after injection, before onResume issues any request, so every call through
        // winkRestClient uses the interceptor's setup.
        final RestTemplate restTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removes an options dialog left from before a pause, so it does not stay above the
        // reloaded content.
        dismissDialogFragment();
        // The header is filled from the wink already held by the host. The replies arrive later
        // from the network and replace the list adapter.
        winkDetail();
        winkListService();
    }

    private void dismissDialogFragment() {
        // Looked up by the same tag that embedMoreOptionsDialogFragment adds it with.
        Fragment moreOptionsFragment = getFragmentManager()
                .findFragmentByTag("moreOptions");
        if (moreOptionsFragment != null) {
            ((DialogFragment) moreOptionsFragment).dismiss();
            getFragmentManager().beginTransaction().remove(moreOptionsFragment)
                    .commit();
        }
    }

    @Override
    @Background(id = "loadListItems")
    void loadAdditionalListItems() {

        if (queryParamUrl != null) {
            // Same request as winkListService but with the saved cursor, so the server returns the
            // page after the last one received. The new cursor overwrites the old one before the
            // rows are appended.
            WinkItem winkItem = fragmentActivityInterface.getWinkItem();
            try {

                BaseCollectionResource<WinkStreamResource> baseWinkResources =
                        winkRestClient.winkReplies(vipWinkAuthStore.getAccountId(), winkItem.getUId(), hashKeyName, hashKeyValue, rangeKeyName, rangeKeyValue, tableIndex);

                queryParamUrl = baseWinkResources.getQueryParamUrl();
                tableIndex = baseWinkResources.getTableIndex();

                hashKeyName = baseWinkResources.getHashKeyName();
                hashKeyValue = baseWinkResources.getHashKeyValue();

                rangeKeyName = baseWinkResources.getRangeKeyName();
                rangeKeyValue = baseWinkResources.getRangeKeyValue();

                updateListUI(baseWinkResources.getResourceList());
            } catch (Exception e) {
                // A failed page is only logged. The cursor keeps its previous values, so a later
                // call asks for the same page again.
                log.error("failed to load additional wink replies from cloud", e);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts must succeed. If either fails, the exception is rethrown with a message
            // naming the required interfaces, which stops the attach.
            fragmentActivityInterface = (FragmentActivityInterface) activity;
            onWinkDetailItemClickListener = (OnWinkDetailItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentActivityInterface, OnWinkDetailItemClickListener and" +
                    " MoreOptionsClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels queued tasks by the ids on the @Background methods. true also interrupts running
        // list loads, while a wink back already running is left to finish so a posted reply is not
        // cut off.
        BackgroundExecutor.cancelAll("winkListService", true);
        BackgroundExecutor.cancelAll("loadListItems", true);
        BackgroundExecutor.cancelAll("winkBackService", false);
        fragmentActivityInterface = null;
        onWinkDetailItemClickListener = null;
        aQuery = null;
        adapter = null;
    }

    @Background(id = "winkListService")
    public void winkListService() {
        // Fetches the first page with no cursor and builds a fresh adapter, so every resume starts
        // the list over.
        WinkItem winkItem = fragmentActivityInterface.getWinkItem();
        try {

            BaseCollectionResource<WinkStreamResource> baseWinkResources =
                    winkRestClient.winkReplies(vipWinkAuthStore.getAccountId(), winkItem.getUId());

            queryParamUrl = baseWinkResources.getQueryParamUrl();
            tableIndex = baseWinkResources.getTableIndex();

            hashKeyName = baseWinkResources.getHashKeyName();
            hashKeyValue = baseWinkResources.getHashKeyValue();

            rangeKeyName = baseWinkResources.getRangeKeyName();
            rangeKeyValue = baseWinkResources.getRangeKeyValue();

            createListUI(baseWinkResources.getResourceList());
        } catch (Exception e) {
            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                // Reports a non-fatal exception to analytics, labelled with the stream name, the
                // error message and this class name.
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(AppTrackerName.WINK_STREAM + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                                .setFatal(false)
                                .build()
                );
            }

            log.error("Failed to get wink replies from cloud", e);
            showToast("Failed to get wink replies from cloud:" + e.getMessage(), true);
        }
    }

    @Background(id = "winkBackService")
    public void winkBackService(WinkResource winkResource) {
        // Shown from the background thread and hidden in finally, so it closes after both success
        // and failure while progressDialog is set.
        progressDialog.show(getResources().getString(R.string.wink_back));
        try {
            // The reply is posted against the wink currently held by the host activity. The caller
            // adds a local row without waiting for this call.
            winkRestClient.winkBack(winkResource, vipWinkAuthStore.getAccountId(), fragmentActivityInterface.getWinkItem().getUId());
        } catch (Exception e) {

            if (fragmentActivityInterface != null) {
                Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(AppTrackerName.REPLY + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                                .setFatal(false)
                                .build()
                );
            }

            log.error("Failed to wink back", e);
            showErrorToast(e);
        } finally {
            if (progressDialog != null) {
                progressDialog.hide();
            }
        }
    }

    @UiThread
    public void winkDetail() {
        // Skipped when the fragment is not attached, because the view and resources are needed
        // below.
        if (isAdded()) {
            aQuery = new AQuery(getView());
            WinkItem winkItem = fragmentActivityInterface.getWinkItem();

            // 320 dp converted to pixels for the current screen, for example 640 px at density
            // 2.0. AQuery uses it as the target width to scale the picture to.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
            int px = Math.round(pixels);

            if (winkItem.getPicture1bitly() != null) {
                // Memory and file caching are both turned off for this picture, and no fallback
                // resource is given.
                aQuery.id(R.id.imageView1).image(winkItem.getPicture1bitly(), false, false, px, 0);
                aQuery.id(R.id.imageView1).getImageView().setVisibility(View.VISIBLE);
            }
            aQuery.id(R.id.name).text(winkItem.getName());
            aQuery.id(R.id.userName).text("@" + winkItem.getUsername());

            TextView textView = aQuery.id(R.id.message).getTextView();

            setClickableText(textView, winkItem.getMessage().trim());
        }
    }

    @UiThread
    protected void createListUI(List<WinkStreamResource> winkResources) {
        if (isAdded()) {
            // A new adapter replaces any earlier one, so reloading on resume does not duplicate
            // rows.
            adapter = new WinkAdapter(context);
            for (WinkStreamResource winkResource : winkResources) {
                adapter.add(new WinkItem(winkResource));
            }
            winkList.setAdapter(adapter);
        }
    }

    @UiThread
    protected void updateListUI(List<WinkStreamResource> winkResources) {
        if (isAdded()) {
            // ArrayAdapter.add notifies the list by default, so appended rows appear without
            // resetting the adapter.
            for (WinkStreamResource winkResource : winkResources) {
                adapter.add(new WinkItem(winkResource));
            }
        }
    }

    private void setClickableText(TextView textView, String text) {
        // Transform @userName and #hashtags strings to html links
        final String parsedBody = PATTERN.matcher(text).replaceAll(
                "$1<a href=\"https://twitter.com/search?q=$2&src=hash\">$2</a> $3");
        // Convert html to a Spannabled string (create clickable spans)
        final Spanned htmlSpan = Html.fromHtml(parsedBody);
        // Since we want to {@see setSpan} we need to create a mutable string
        final SpannableStringBuilder ssb = new SpannableStringBuilder(htmlSpan);
        // Extract all spans from the spannable
        final URLSpan[] spans = ssb.getSpans(0, parsedBody.length(), URLSpan.class);

        // Each URLSpan keeps its exact range but is swapped for a ClickableSpan, so a tap opens
        // the app's search rather than a browser.
        for (final URLSpan span : spans) {
            final int start = ssb.getSpanStart(span);
            final int end = ssb.getSpanEnd(span);
            ssb.removeSpan(span);
            ssb.setSpan(createClickableSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Set the modified text
        textView.setText(ssb);
        // Add click movement method
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private ClickableSpan createClickableSpan() {
        // A new span is needed for each link, because onClick finds its own range with
        // getSpanStart(this).
        final ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                TextView tv = (TextView) textView;
                if (tv.getText() instanceof Spanned) {
                    Spanned s = (Spanned) tv.getText();
                    int start = s.getSpanStart(this);
                    int end = s.getSpanEnd(this);
                    CharSequence searchTerm = s.subSequence(start, end);//@joe or #yankees
                    // Dropping the first character strips the sign, so "@joe" searches for "joe".
                    // A lone "#" gives an empty search term.
                    CharSequence search = searchTerm.subSequence(1, searchTerm.length()); //remove @ and # from search strings
                    log.debug("Search Term:" + search);
                    fragmentActivityInterface.setDetailFragmentSelected(false);
                    fragmentActivityInterface.launchSearch(search.toString());
                }
            }
        };
        return clickableSpan;
    }

    @Click(R.id.buttonWinkBack)
    @UiThread
    protected void winkBack() {

        // AQuery is rebuilt from the current view because onDetach clears the shared reference.
        aQuery = new AQuery(getView());
        EditText winkBackText = aQuery.id(R.id.editText).getEditText();
        WinkResource winkResource = new WinkResource();

        // An empty box only shows a hint toast, and nothing is sent.
        if (winkBackText.getText().length() == 0) {
            showToast(getResources().getString(R.string.wink_back_text), true);
        } else {
            winkResource.setMessage(winkBackText.getText().toString());
            // The request runs in the background, so the lines below run without waiting for its
            // result.
            winkBackService(winkResource);

            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // Builds a local row from the signed-in user's details so the reply shows at once,
            // whether or not the post later succeeds. The uid "UNKNOWN" and table index -999 fill
            // fields the server has not supplied for this row.
            WinkStreamResource winkStreamResource = new WinkStreamResource();
            winkStreamResource.setText(winkBackText.getText().toString());
            winkStreamResource.setPosterUsername(vipWinkAuthStore.getTwitterId());
            winkStreamResource.setPosterScreenName(vipWinkAuthStore.getUsername());
            winkStreamResource.setPosterName(vipWinkAuthStore.getAccountResource().getName());
            winkStreamResource.setPostedAt(Calendar.getInstance().getTimeInMillis());
            winkStreamResource.setUid("UNKNOWN");

            winkStreamResource.setTableIndex(-999L);

            // There is no list to add to when the replies failed to load.
            if (adapter != null) {
                adapter.add(new WinkItem(winkStreamResource));
            }

            // Cleared only after the text has been copied into both resources. Clearing first
            // would send and show an empty reply.
            winkBackText.setText("");
        }
    }

    @Click(R.id.moreOptionsButton)
    protected void moreOptions() {
        // Passes the wink itself with the wink tag, while reply rows pass their own item with the
        // reply tag.
        embedMoreOptionsDialogFragment(fragmentActivityInterface.getWinkItem(), WINK);
    }

    protected void embedMoreOptionsDialogFragment(BaseListItem baseListItem, String type) {

        // The arguments carry the item and type the dialog works on. The item goes in through
        // putSerializable.
        Bundle args = new Bundle();
        args.putSerializable("BaseListItem", baseListItem);
        args.putSerializable("Type", type);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment moreOptionsFragment = getFragmentManager()
                .findFragmentByTag("moreOptions");
        // Only one options dialog exists at a time: if one is already tagged, this call does
        // nothing.
        if (moreOptionsFragment == null) {
            Fragment newMoreOptionsFragment = new MoreOptionsDialogFragment_();
            // Links the dialog back to this fragment, which implements the dialog's listener
            // interface.
            newMoreOptionsFragment.setTargetFragment(this, WINK_DETAIL_FRAGMENT);
            newMoreOptionsFragment.setArguments(args);

            // Added into the R.id.embedded container of this layout rather than shown as a
            // floating dialog.
            ft.add(R.id.embedded, newMoreOptionsFragment,
                    "moreOptions");
            ft.commit();
        }
    }

    @Override
    @Background(id = "reportOffense")
    public void reportOffense(BaseListItem baseListItem, String type) {
        String winkId = null;
        AppTrackerName winkTypeTrackerName = null;

        // A null item does nothing: no request, no toast, and the dialog stays open.
        if (baseListItem != null) {
            // Wink reports use the item's uid. Reply reports use its reply uid and stop with a
            // toast if that is empty. Any other type leaves both the id and the analytics label
            // null and still sends the request.
            if (type.equals(WINK)) {
                winkTypeTrackerName = AppTrackerName.MARK_WINK;
                winkId = baseListItem.getUId();
            } else if (type.equals(REPLY)) {
                winkTypeTrackerName = AppTrackerName.MARK_REPLY;
                winkId = baseListItem.getReplyUid();
                if (StringUtils.isEmpty(winkId)) {
                    showToast(getResources().getString(R.string.wink_reply_not_available), true);
                    return;
                }
            }
            try {
                progressDialog.show(getResources().getString(R.string.wink_offense));
                // Sends the item id, the chosen wink or reply id, the item's table index and the
                // type string.
                winkRestClient.winkOffense(baseListItem.getId(), winkId, baseListItem.getTableIndex(), type);
                showToast(getResources().getString(R.string.wink_offense_reply), true);
            } catch (Exception e) {

                if (fragmentActivityInterface != null) {
                    Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(winkTypeTrackerName + "-" + e.getMessage() + "-" + getClass().getSimpleName())
                                    .setFatal(false)
                                    .build()
                    );
                }

                log.error("Failed to post wink offense", e);
                showToast("Failed to post wink offense" + e.getMessage(), true);
            } finally {
                // While attached, the dialog is closed whether or not the report succeeded.
                if (progressDialog != null) {
                    progressDialog.hide();
                    dismissDialogFragment();
                }
            }
        }
    }

    /**
     * Implemented by the host activity and called with the row's item when a reply row is tapped.
     */
    public interface OnWinkDetailItemClickListener {
        void onProfileItemSelected(BaseListItem baseListItem);
    }

    public interface FragmentActivityInterface {

        void setDetailFragmentSelected(boolean detailFragmentSelected);

        void launchSearch(String searchTerm);

        WinkItem getWinkItem();

        Tracker getTracker(TrackerName trackerName);
    }

    // List adapter for replies, with a more options button on each row
    private class WinkAdapter extends ArrayAdapter<WinkItem> {

        private final LayoutInflater layoutInflater;

        public WinkAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context, 0);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View resultView = convertView;
            final ViewHolder holder;
            // A recycled row reuses the holder stored in its tag, which skips inflation and the
            // findViewById lookups.
            if (resultView == null) {
                resultView = layoutInflater.inflate(R.layout.fragment_wink_detail_row, null);
                holder = new ViewHolder();
                holder.username = (TextView) resultView.findViewById(R.id.winkHashTag);
                holder.message = (TextView) resultView.findViewById(R.id.winkBody);
                resultView.setTag(holder);
            } else {
                holder = (ViewHolder) resultView.getTag();
            }
            final WinkItem item = getItem(position);

            holder.username.setText(item.getUsername());
            holder.message.setText(Html.fromHtml(item.getMessage()));

            // Listeners are set again on every bind because a recycled row may now show a
            // different position.
            setOnClickListener(resultView, position);

            ImageButton moreOptionsButtonReply = (ImageButton) resultView.findViewById(R.id.moreOptionsButtonReply);
            moreOptionsButtonReply.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getItem runs at tap time, with the position captured when the row
                            // was bound.
                            embedMoreOptionsDialogFragment(getItem(position), REPLY);
                        }
                    }
            );

            return resultView;
        }

        private void setOnClickListener(View view, final int position) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onWinkDetailItemClickListener.onProfileItemSelected(getItem(position));
                }
            });
        }

        private final class ViewHolder {
            TextView username;
            TextView message;
        }
    }
}
