/*
 * Lets the user choose a teaser for a poster, either by typing custom text or by tapping one of
 * the teasers fetched for the account. The host activity must implement FragmentActivityInterface.
 * Every change of choice is pushed to it through newPosterMessage, and the accept, no-teaser and
 * cancel buttons hand off to its insert or cancel. On each resume a background task with id
 * "teasers" loads the list and passes it to a UI-thread method that fills the ListView. Typing
 * clears the row highlight, and tapping a row clears the typed text.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.resources.BaseCollectionResource;
import com.telretec.vipwink.resources.TagResource;
import com.telretec.vipwink.ui.listitems.TagItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TextSizeLimitWatcher;
import com.telretec.vipwink.utils.TrackerName;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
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

@EFragment(R.layout.fragment_teaser)
public class TeaserFragment extends AbstractListFragment {
  @ViewById(R.id.customTeaser)    public EditText customTeaser;
  @ViewById(R.id.teaserList)      protected ListView teaserList;
  @Bean
  protected VipWinkAuthStore vipWinkAuthStore;
  @Bean
  protected VipWinkRestInterceptor vipWinkRestInterceptor;
  @RestService
  protected AccountRestClient accountRestClient;

  public View cannedViewSelected;

  private FragmentActivityInterface fragmentActivityInterface;

  private TagItem tagItem;
  private static final Logger log = LoggerFactory.getLogger(TeaserFragment.class);

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance across configuration changes, so fields such as tagItem survive a
    // rotation.
    setRetainInstance(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refetches on every resume, not only on first creation.
    teasersService();
  };

  @Override void loadAdditionalListItems() {  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);

    try {
      // Fails at attach time, so later calls through fragmentActivityInterface can assume the host
      // implements it.
      fragmentActivityInterface = (FragmentActivityInterface) activity;
    }
    catch (final ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement FragmentActivityInterface");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The id matches the @Background id of teasersService. Passing false does not interrupt a
    // request already running, so that request can still finish after this point.
    BackgroundExecutor.cancelAll("teasers", false);
    fragmentActivityInterface = null;
  }

  @AfterInject
  protected void afterInject() {
    // Runs after injection and before any teasersService call, so every request made by
    // accountRestClient uses the RestTemplate the interceptor has configured.
    final RestTemplate restTemplate = accountRestClient.getRestTemplate();
    vipWinkRestInterceptor.configureRestTemplate(restTemplate);
  }

  @Background(id = "teasers")
  protected void teasersService() {
    try {
      // Runs off the UI thread. The list is posted to updateTeaserListUI, which runs on the UI
      // thread.
      final BaseCollectionResource<TagResource> teaserResources = accountRestClient.teasers(vipWinkAuthStore.getAccountId());
      updateTeaserListUI(teaserResources.getResourceList());
    } catch (Exception e) {
      // The reference is null when onDetach ran while the request was in flight.
      if (fragmentActivityInterface != null) {
        final Tracker t = fragmentActivityInterface.getTracker(TrackerName.APP_TRACKER);
        // Sends a non-fatal exception hit described as GET_TEASER, then the exception message,
        // then the class simple name, joined by "-".
        t.send(new HitBuilders.ExceptionBuilder()
            .setDescription(
                AppTrackerName.GET_TEASER
                    + "-" + e.getMessage() + "-" +
                    this.getClass().getSimpleName())
            .setFatal(false)
            .build());
      }

      log.error("failed to get followers", e);
      showErrorToast(e);
    }
  }

  @AfterViews
  void afterViews() {
    // Relies on onAttach having already set fragmentActivityInterface. Restores the message the
    // activity still holds.
    if (fragmentActivityInterface.getPosterMessage() != null) {
      customTeaser.setText(fragmentActivityInterface.getPosterMessage());
    }
    customTeaser.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (cannedViewSelected != null) {
          cannedViewSelected.setSelected(false);
        }

        boolean actionHandled = false;
        // Any key event clears the row highlight, but only an Enter key-down commits the text.
        // Returning true consumes that Enter; other keys return false and reach the EditText.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
          actionHandled = true;
          fragmentActivityInterface.newPosterMessage(customTeaser.getText().toString().trim());
        }

        return actionHandled;
      }
    });

    customTeaser.addTextChangedListener(new TextSizeLimitWatcher(110) {
      @Override
      public void afterTextChanged(Editable s) {
        // The watcher's own handling runs before the text is read back and sent to the activity.
        super.afterTextChanged(s);
        fragmentActivityInterface.newPosterMessage(customTeaser.getText().toString().trim());
      }
    });
  }

  @UiThread
  protected void updateTeaserListUI(final List<TagResource> tagResources) {
    // A new adapter is built on every load, replacing the previous list.
    final TagAdapter adapter = new TagAdapter(context);

    for (final TagResource tag : tagResources) {
      adapter.add(new TagItem(tag));
    }

    teaserList.setAdapter(adapter);
  }

  @Click(R.id.cancel)
  protected void cancelTeaser() {
    fragmentActivityInterface.cancel();
  }

  @Click (R.id.accept_teaser)
  protected void acceptTeaser() {
    // Accepting needs a tapped row or non-empty text. length() counts raw characters, so
    // whitespace-only text passes.
    if (tagItem == null && customTeaser.length() == 0)
      showToast(getResources().getString(R.string.teaser_required), true);
    else
      fragmentActivityInterface.insert();
  }

  @Click(R.id.no_teaser)
  protected void noTeaser() {
    // Both the text and the selection are cleared with null before insert.
    fragmentActivityInterface.newPosterMessage(null);
    onItemClickListener.onItemSelected(null);
    fragmentActivityInterface.insert();
  }

  public void setCannedViewSelected(View cannedViewSelected) {
    this.cannedViewSelected = cannedViewSelected;
  }

  public interface FragmentActivityInterface {
    void newPosterMessage(String poster);

    public String getPosterMessage();

    void insert();

    void cancel();

    Tracker getTracker(final TrackerName trackerName);
  }

  /**
   * Resource id 0 is passed because getView inflates rows itself.
   */
  private class TagAdapter extends ArrayAdapter<TagItem> {
    private final LayoutInflater layoutInflater;
    private View lastSelected;

    public TagAdapter(final Context context) {
      super(context, 0);
      this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View resultView = convertView;

      // Only a fresh row is inflated; a recycled row reuses the ViewHolder stored in its tag.
      if (resultView == null) {
        resultView = layoutInflater.inflate(R.layout.fragment_teaser_row, null);
        holder = new ViewHolder();
        holder.value = (TextView) resultView.findViewById(R.id.teaser);
        resultView.setTag(holder);
      } else {
        holder = (ViewHolder) resultView.getTag();
      }

      final TagItem item = getItem(position);
      holder.value.setText(item.getValue());
      // A recycled row is highlighted only when it shows the chosen teaser.
      resultView.setSelected(item == tagItem);
      // The listener is set again on every bind because a recycled row may now stand for a
      // different position.
      setOnClickListener(resultView, position);

      return resultView;
    }

    private void setOnClickListener(final View view, final int position) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          fragmentActivityInterface.newPosterMessage(null);
          // Clearing the field fires afterTextChanged, so newPosterMessage is then called again
          // with an empty string.
          customTeaser.setText("");
          setCannedViewSelected(v);
          // The highlight moves from the previously tapped row to this one.
          if (lastSelected != null) {
            lastSelected.setSelected(false);
          }
          lastSelected = v;
          v.setSelected(true);
          // Storing the item lets getView re-highlight it on recycled rows and lets acceptTeaser
          // pass.
          tagItem = getItem(position);
          onItemClickListener.onItemSelected(getItem(position));
        }
      });
    }

    private final class ViewHolder {
      TextView value;
    }
  }

}
