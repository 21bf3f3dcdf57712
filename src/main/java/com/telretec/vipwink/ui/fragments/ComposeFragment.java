/*
 * Lets the user write a wink's text, optionally with an image, and shows a live
 * remaining-character count against a 140-character budget. Each URL is charged a flat 23
 * characters, and so is an attached image while the toggle is on. The host activity, reached
 * through FragmentActivityInterface, captures or picks images, keeps the image path and receives
 * the finished text through showTeaser. onResume reads the current image path back from the host.
 * Deleting the image or flipping the toggle recounts by setting the same text again, which fires
 * the text watcher.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.resources.WinkResource;
import com.telretec.vipwink.utils.TextSizeLimitWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.fragment_compose)
public class ComposeFragment extends AbstractFragment {

  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;

  private static final int TEXT_SIZE_LIMIT = 140;

  private static final int CAMERA_IMAGE_ACTIVITY_REQUEST_CODE = 100;
  private static final Logger log = LoggerFactory.getLogger(ComposeFragment.class);
  private static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 101;
  /**
   * Matches http or https URLs, optionally after a "(". The last character may not be ? ! : , . or
   * ;, so trailing punctuation is not counted as part of a link.
   */
  private static final Pattern PATTERN = Pattern.compile(
  "\\(?\\bhttps?://[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
  @Bean
  protected VipWinkAuthStore vipWinkAuthStore;
  @Bean
  protected VipWinkRestInterceptor vipWinkRestInterceptor;
  @RestService
  protected WinkRestClient winkRestClient;
  @ViewById(R.id.cameraButton)
  public ImageButton cameraButton;
  @ViewById(R.id.insertWinkButton)
  public Button insertButton;
  @ViewById(R.id.pictureButton)
  public ImageButton pictureButton;
  @ViewById(R.id.twitterButton)
  public ToggleButton toggleButton;
  @ViewById(R.id.winkText)
  public EditText winkText;
  @ViewById(R.id.winkTextCount)
  public TextView winkTextCountView;
  private FragmentActivityInterface fragmentActivityInterface;
  private String imagePath;
  /**
   * Characters left under the budget; this value is displayed and can go negative.
   */
  private int remaining;
  String winkTextString;

  @AfterInject
  protected void afterInject() {
    RestTemplate winksRestTemplate = winkRestClient.getRestTemplate();
    vipWinkRestInterceptor.configureRestTemplate(winksRestTemplate);
    // The AQuery helper is created here over the fragment's context, before the views exist.
    aQuery = new AQuery(context);
  }

  @AfterViews
  protected void afterViews() {
    winkText.requestFocus();

    winkText.addTextChangedListener(new TextSizeLimitWatcher(TEXT_SIZE_LIMIT) {
      @Override
      public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        int numberOfURLs = 0;
        int textSizeAddBack = 0;
        Matcher m = PATTERN.matcher(s.toString());
        while (m.find()) {
          // PATTERN has no capturing groups, so groupCount() is 0 and this is the whole matched
          // URL.
          String tinyURL = m.group(m.groupCount());
          int urlLength = tinyURL.length();
          textSizeAddBack += urlLength;
          ++numberOfURLs;
        }
        // Each URL, and an attached image when the toggle is on, counts as 23 characters.
        int reduceTextCount = numberOfURLs * 23;

        if (imagePath != null && toggleButton.isChecked()) {
          reduceTextCount += 23;
        }

        remaining = TEXT_SIZE_LIMIT - s.length() - reduceTextCount + textSizeAddBack;
        winkTextCountView.setText(Integer.toString(remaining));
        // Over budget: the count turns red and insert is disabled until text is removed.
        if (remaining < 0) {
          winkTextCountView.setTextColor(Color.RED);
          insertButton.setEnabled(false);
        } else {
          winkTextCountView.setTextColor(Color.WHITE);
          insertButton.setEnabled(true);
        }

        // The count stays hidden until the first text change, because afterViews hides it.
        aQuery.id(R.id.winkTextCount).visible();
      }
    });

    aQuery.id(R.id.winkTextCount).gone();
  }

  @Override
  public void onResume() {

    super.onResume();

    // The image path is read again from the host on each resume.
    imagePath = fragmentActivityInterface.getImagePath();

    if (imagePath != null) {
      aQuery.id(R.id.winkImageView).image(imagePath);
      // Recounts the text with the image's charge.
      checkWinkTextLimit();
    } else {
      // Hides the image area when the host holds no image path.
      aQuery.id(R.id.wink_image_layout).gone();
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      fragmentActivityInterface = (FragmentActivityInterface) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
      " must implement FragmentActivityInterface");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    fragmentActivityInterface = null;
  }

  @Click(R.id.deleteWinkImageView)
  @UiThread
  protected void deleteImage() {
    aQuery.id(R.id.winkImageView).image(R.drawable.blank);
    aQuery.id(R.id.deleteWinkImageView).image(R.drawable.blank);
    aQuery.id(R.id.wink_image_layout).gone();
    // Clears the path in the host and here, so the recount drops the 23-character image charge.
    fragmentActivityInterface.setImagePath(null);
    imagePath = null;
    checkWinkTextLimit();
  }

  @Click(R.id.insertWinkButton)
  @UiThread
  protected void insert() {
    EditText winkText = aQuery.id(R.id.winkText).getEditText();

    // Empty text shows a toast instead of building a wink.
    if (winkText.getText() != null && winkText.getText().length() != 0) {
      WinkResource request = new WinkResource();
      request.setMessage(winkText.getText().toString());
      fragmentActivityInterface.showTeaser(request);
    } else {
      showToast(getResources().getString(R.string.empty_text), false);
    }
  }

  @Click(R.id.cameraButton)
  @UiThread
  protected void camera() {
    fragmentActivityInterface.getCameraImage();
    // Shows the image area at once; if no path is set by the next resume, onResume hides it again.
    aQuery.id(R.id.wink_image_layout).visible();
  }

  @Click(R.id.pictureButton)
  @UiThread
  protected void picture() {
    fragmentActivityInterface.getGalleryImage();
    aQuery.id(R.id.wink_image_layout).visible();
  }

  @Click(R.id.twitterButton)
  public void onToggleClicked(View view) {
    ToggleButton twitterToggle = (ToggleButton) view;
    // Checked opens the host's time-delay dialog; unchecked cancels the delay. Either way the
    // recount below adds or drops the image charge.
    if (twitterToggle.isChecked()) {
      fragmentActivityInterface.showTimeDelayDialog();
    } else {
      fragmentActivityInterface.cancelTimeDelay();
      showToast(getResources().getString(R.string.time_delay_cancel), false);
    }

    checkWinkTextLimit();
  }

  private void checkWinkTextLimit() {
    // Setting the same text fires afterTextChanged, which recounts. setSelection then moves the
    // cursor to the end.
    winkText.setText(winkText.getText());
    winkText.setSelection(winkText.length());
  }

  public interface FragmentActivityInterface {
    void getCameraImage();

    void getGalleryImage();

    String getImagePath();

    void setImagePath(String imagePath);

    void showTeaser(WinkResource winkResourceWithText);

    void showTimeDelayDialog();

    void cancelTimeDelay();
  }
}
