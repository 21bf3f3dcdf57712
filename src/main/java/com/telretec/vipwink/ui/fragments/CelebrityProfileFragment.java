/*
 * Shows a followed account's profile header and its wink stream, one page at a time, and handles
 * follow, mute and email-update actions. The host activity, reached through
 * FragmentActivityInterface, supplies the account item, the analytics tracker and the mute
 * controls. On resume the header is filled on the UI thread. A background task loads the first
 * page of winks when the account is followed, and stores the paging keys that come back with it.
 * loadAdditionalListItems later sends those keys to fetch and append the next page. A follow click
 * goes to an email dialog when the signed-in account has no email, and otherwise to a purchase
 * dialog; the email dialog reports back through saveEmail.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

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
import com.telretec.vipwink.resources.WinkStreamResource;
import com.telretec.vipwink.ui.listitems.AccountItem;
import com.telretec.vipwink.ui.listitems.WinkItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;
import com.telretec.vipwink.utils.WinksAdapter;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_celebrity_profile)
public class CelebrityProfileFragment extends AbstractListFragment
	implements EmailDialogFragment.EmailDialogListener {

	/**
	 * Request code passed to setTargetFragment when the email dialog is first created.
	 */
	private static final int CELEBRITY_PROFILE_FRAGMENT = 2;

	private static final Logger log = LoggerFactory.getLogger(CelebrityProfileFragment.class);

	static final String TAG = CelebrityProfileFragment.class.getSimpleName();

	private FragmentActivityInterface fragmentActivityInterface;

	private static final int IN_APP_PURCHASE_REQUEST = 4000;

	@ViewById(R.id.celebWinkList2)
	protected ListView celebWinkList;

	@Bean
	protected VipWinkAuthStore vipWinkAuthStore;

	@Bean
	protected VipWinkRestInterceptor vipWinkRestInterceptor;

	@RestService
	protected AccountRestClient accountRestClient;

	@RestService
	protected WinkRestClient winkRestClient;

	ArrayAdapter adapter;

	/**
	 * Paging cursor from the last wink page. loadAdditionalListItems only fetches while
	 * queryParamUrl is non-null, so a response that returns null here stops further paging. The
	 * other five values are sent back to winks(...) unchanged. Background tasks write these
	 * fields, and the next page load reads them.
	 */
	protected String queryParamUrl = null;

	protected String rangeKeyValue = null;

	protected String rangeKeyName = null;

	protected String hashKeyValue = null;

	protected String hashKeyName = null;

	protected Long tableIndex = null;

	private boolean following = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs once AndroidAnnotations has injected the beans and REST clients. It passes both
	 * clients' RestTemplates to the interceptor bean before any REST call in this fragment can
	 * run.
	 */
	@AfterInject
	protected void afterInject() {
		RestTemplate accountRestTemplate = accountRestClient.getRestTemplate();
		vipWinkRestInterceptor.configureRestTemplate(accountRestTemplate);

		RestTemplate winkRestTemplate = winkRestClient.getRestTemplate();
		vipWinkRestInterceptor.configureRestTemplate(winkRestTemplate);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the background tasks by their ids, and interrupts any that are running, so they
		// do not keep working for a paused fragment.
		BackgroundExecutor.cancelAll("saveEmail", true);
		BackgroundExecutor.cancelAll("loadAdditionalListItems", true);
		BackgroundExecutor.cancelAll("winks", true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both calls use the host activity and the views, so they are skipped when the fragment is
		// not attached.
		if (isAdded()) {
			setProfile();
			winksService();
		}
	}

	/**
	 * Fetches the page after the stored cursor, then replaces the cursor with the keys from the
	 * response so the next call moves one page further. If winks(...) throws, the fields stay as
	 * they were, so a later call asks for the same page again.
	 */
	@Override
	@Background(id = "loadAdditionalListItems")
	void loadAdditionalListItems() {
		if (queryParamUrl != null) {
			try {
				BaseCollectionResource<WinkStreamResource> winksBaseCollectionResource = winkRestClient.winks(
					fragmentActivityInterface.getAccountItem().getId(), hashKeyName, hashKeyValue, rangeKeyName, rangeKeyValue, tableIndex);

				queryParamUrl = winksBaseCollectionResource.getQueryParamUrl();
				tableIndex = winksBaseCollectionResource.getTableIndex();
				hashKeyName = winksBaseCollectionResource.getHashKeyName();
				hashKeyValue = winksBaseCollectionResource.getHashKeyValue();
				rangeKeyName = winksBaseCollectionResource.getRangeKeyName();
				rangeKeyValue = winksBaseCollectionResource.getRangeKeyValue();
				List<WinkStreamResource> winks = winksBaseCollectionResource.getResourceList();
				// Appends to the adapter that createWinkListUI installed, so the first page must
				// have loaded before this runs.
				updateWinkListUI(winks);
			} catch (Exception e) {
				log.error("failed to get the next page of winks", e);
				showErrorToast(e);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails fast with a readable message when the host activity does not implement the
			// interface.
			fragmentActivityInterface = (FragmentActivityInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
				activity.toString() + " must implement FragmentActivityInterface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the activity reference on detach, so code that still runs afterwards finds a null
		// interface.
		BackgroundExecutor.cancelAll("paymentService", true);
		fragmentActivityInterface = null;
	}

	/**
	 * Email-dialog callback that runs off the UI thread. It sends only the new email in a profile
	 * update for the signed-in account.
	 */
	@Override
	@Background(id = "saveEmail")
	public void saveEmail(String email) {
		progressDialog.show(getResources().getString(R.string.update_profile));
		AccountResource request = new AccountResource();

		request.setEmailAddress(email);

		try {
			accountRestClient.updateProfile(request, vipWinkAuthStore.getAccountId());
			// The cached account is updated only after the server call succeeds, so a failed
			// update leaves the email empty and the next follow click shows the email dialog
			// again.
			vipWinkAuthStore.getAccountResource().setEmailAddress(email);
		} catch (Exception e) {
			// Failures are sent as a non-fatal exception hit, such as
			// "UPDATE_EMAIL-<message>-CelebrityProfileFragment", but only while a host is
			// attached.
			if (fragmentActivityInterface != null) {
				Tracker t = fragmentActivityInterface.getTracker(
					TrackerName.APP_TRACKER);

				// Build and send an Exception.
				t.send(new HitBuilders.ExceptionBuilder()
					.setDescription(AppTrackerName.UPDATE_EMAIL + "-" + e.getMessage() + "-" + this.getClass().getSimpleName())
					.setFatal(false)
					.build()
				);
			}
			log.error("failed to updated profile email", e);
			showErrorToast(e);
		} finally {
			// The progress dialog is hidden whether the update succeeds or fails, while attached.
			if (progressDialog != null) {
				progressDialog.hide();
			}
		}
	}

	@Click(R.id.followBtn)
	protected void followClick() {

		// TextUtils.isEmpty is true for both null and "", so either case asks for an email first.
		if (TextUtils.isEmpty(vipWinkAuthStore.getAccountResource().getEmailAddress())) {
			showEmailDialog();
		} else {
			showPurchaseDialog();
		}
	}

	@UiThread
	public void showEmailDialog() {
		// Reuses a dialog already registered under the tag; only a newly built one gets this
		// fragment as its target.
		DialogFragment emailDialog = (DialogFragment) getFragmentManager().findFragmentByTag("EmailDialog");

		if (emailDialog == null) {
			emailDialog = new EmailDialogFragment_();
			emailDialog.setTargetFragment(this, CELEBRITY_PROFILE_FRAGMENT);
			emailDialog.show(getFragmentManager(), "EmailDialog");
		} else {
			emailDialog.show(getFragmentManager(), "EmailDialog");
		}
	}

	@Override
	@UiThread
	public void showPurchaseDialog() {
		DialogFragment purchaseDialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("PurchaseDialog");
		Bundle args = new Bundle();
		// The account's in-app product ids go to the dialog as a serializable argument, but they
		// are attached only to a newly created dialog.
		args.putSerializable("inAppSubscriptions", fragmentActivityInterface.getAccountItem().getInAppProductIds());

		if (purchaseDialogFragment == null) {
			purchaseDialogFragment = new PurchaseDialogFragment_();
			purchaseDialogFragment.setArguments(args);
			purchaseDialogFragment.show(getFragmentManager(), "PurchaseDialog");
		} else {
			purchaseDialogFragment.show(getFragmentManager(), "PurchaseDialog");
		}
	}

	@UiThread
	protected void setProfile() {
		AccountItem account = fragmentActivityInterface.getAccountItem();
		AQuery aQuery = new AQuery(getView());
		// Converts 300dp to pixels; on a density-2.0 screen that is 600px. AQuery uses it as the
		// target width when loading the thumbnail, with memory and file caching turned off and no
		// fallback image.
		float targetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		int targetWidthRounded = Math.round(targetWidth);
		aQuery.id(R.id.profileImageView).image(account.getProfileThumbnail(), false, false, targetWidthRounded, 0);
		aQuery.id(R.id.fullName).text(account.getName());
		aQuery.id(R.id.winkHashTag).text("@" + account.getUsername());
		aQuery.id(R.id.description).text(account.getDescription());
		aQuery.id(R.id.followerCount).text("FOLLOWERS: " + account.getFollowerCount());

		// The account item's follow flag decides the buttons: the follow button shows, or the
		// "following" label and mute toggle show. invisible() keeps each view's layout space.
		if (account.isFollowing()) {
			aQuery.id(R.id.followBtn).invisible();
			aQuery.id(R.id.following).visible();
			aQuery.id(R.id.muteToggle).visible();
		} else {
			aQuery.id(R.id.following).invisible();
			aQuery.id(R.id.muteToggle).invisible();
			aQuery.id(R.id.followBtn).visible();
		}

		// A celebrity signed-in account never sees the follow button, whatever the follow state.
		if (vipWinkAuthStore.isCeleb()) {
			aQuery.id(R.id.followBtn).invisible();
		}
	}

	@UiThread
	protected void updateProfile() {
		// Same visibility switch as setProfile, but it is driven by this fragment's own following
		// field instead of the account item.
		AQuery aQuery = new AQuery(getView());

		if (isFollowing()) {
			aQuery.id(R.id.followBtn).invisible();
			aQuery.id(R.id.following).visible();
			aQuery.id(R.id.muteToggle).visible();
		} else {
			aQuery.id(R.id.following).invisible();
			aQuery.id(R.id.muteToggle).invisible();
			aQuery.id(R.id.followBtn).visible();
		}
	}

	/**
	 * Contract the host activity must meet, which onAttach enforces.
	 */
	public interface FragmentActivityInterface {
		AccountItem getAccountItem();

		Tracker getTracker(TrackerName trackerName);

		void unmute();

		void mute();
	}

	@Background(id = "paymentService")
	protected void paymentService() {
	}

	@Click(R.id.muteToggle)
	public void onMuteClicked(View view) {
		// Is the toggle on?
		boolean on = ((ToggleButton) view).isChecked();

		// The toggle's checked state after the click decides the action: checked mutes, unchecked
		// unmutes.
		if (on) {
			fragmentActivityInterface.mute();
		} else {
			fragmentActivityInterface.unmute();
		}
	}

	@Override
	@UiThread
	public void showError() {
		// Listener callback that shows the invalid-email message as a toast.
		showToast(getResources().getString(R.string.invalid_email), true);
	}

	@UiThread
	protected void createWinkListUI(List<WinkStreamResource> winkResources) {
		if (isAdded()) {
			// Builds a new adapter on each call, so each resume replaces the list with the first
			// page. The fragment also becomes the list's scroll listener.
			adapter = new WinksAdapter(getActivity(), this);

			for (WinkStreamResource streamResource : winkResources) {
				adapter.add(new WinkItem(streamResource));
			}
			celebWinkList.setAdapter(adapter);
			celebWinkList.setOnScrollListener(this);
		}
	}

	@UiThread
	protected void updateWinkListUI(List<WinkStreamResource> winkResources) {
		if (isAdded()) {
			// Takes the adapter that createWinkListUI set on the list and adds the new page's
			// items to it.
			adapter = (WinksAdapter) celebWinkList.getAdapter();
			for (WinkStreamResource streamResource : winkResources) {
				adapter.add(new WinkItem(streamResource));
			}
		}
	}

	@Background(id = "winks")
	protected void winksService() {
		try {
			AccountItem accountItem = fragmentActivityInterface.getAccountItem();

			// Only followed accounts load a stream. For any other account the list and cursor stay
			// untouched.
			if (accountItem.isFollowing()) {
				BaseCollectionResource<WinkStreamResource> winksBaseCollectionResource = winkRestClient.winks(accountItem.getId());
				queryParamUrl = winksBaseCollectionResource.getQueryParamUrl();
				tableIndex = winksBaseCollectionResource.getTableIndex();
				hashKeyName = winksBaseCollectionResource.getHashKeyName();
				hashKeyValue = winksBaseCollectionResource.getHashKeyValue();
				rangeKeyName = winksBaseCollectionResource.getRangeKeyName();
				rangeKeyValue = winksBaseCollectionResource.getRangeKeyValue();
				createWinkListUI(winksBaseCollectionResource.getResourceList());
			}
		} catch (Exception e) {
			if (fragmentActivityInterface != null) {
				Tracker t = fragmentActivityInterface.getTracker(
					TrackerName.APP_TRACKER);

				// Build and send an Exception.
				t.send(new HitBuilders.ExceptionBuilder()
					.setDescription(AppTrackerName.WINK_STREAM + "-" + e.getMessage() + "-" + this.getClass().getSimpleName())
					.setFatal(false)
					.build()
				);
			}
			log.error("failed to get followers", e);
			showErrorToast(e);
		}
	}

	public boolean isFollowing() {
		return following;
	}
}
