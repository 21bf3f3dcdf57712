/*
 * Drives composing and posting a wink. The hosted fragments reach the activity through its
 * interface methods, which fill shared fields (image path, camera file Uri, delay in seconds,
 * poster message and its tag id) that insert later reads; showTeaser swaps in the TeaserFragment
 * and keeps the WinkResource to post. insert runs in the background: it first turns a poster
 * message into a tag, then uploads the image with its own multipart request to get a picture uid,
 * then posts the wink and moves to WinkActivity_. The wink, image path, camera Uri, delay and
 * teaser flag are kept across recreation in the instance bundle.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkAuthStore;
import com.telretec.vipwink.VipWinkRestInterceptor;
import com.telretec.vipwink.VipWinkSharedPreferences_;
import com.telretec.vipwink.api.AccountRestClient;
import com.telretec.vipwink.api.WinkRestClient;
import com.telretec.vipwink.api.java.util.Map_StringObject;
import com.telretec.vipwink.resources.TagResource;
import com.telretec.vipwink.resources.WinkResource;
import com.telretec.vipwink.ui.AbstractRestActivity;
import com.telretec.vipwink.ui.fragments.AbstractFragment;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.fragments.ComposeFragment;
import com.telretec.vipwink.ui.fragments.ComposeFragment_;
import com.telretec.vipwink.ui.fragments.SlidingMenuFragment;
import com.telretec.vipwink.ui.fragments.TeaserFragment;
import com.telretec.vipwink.ui.fragments.TeaserFragment_;
import com.telretec.vipwink.ui.fragments.TimeDatePickerFragment;
import com.telretec.vipwink.ui.fragments.TimeDatePickerFragment_;
import com.telretec.vipwink.ui.listitems.BaseListItem;
import com.telretec.vipwink.utils.AppTrackerName;
import com.telretec.vipwink.utils.TrackerName;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@EActivity(R.layout.main)
public class ComposeActivity extends AbstractRestActivity implements AbstractFragment.ProgressDialog, ComposeFragment.FragmentActivityInterface,
        TimeDatePickerFragment.OnFragmentClickListener, AbstractListFragment.OnItemClickListener,
        TeaserFragment.FragmentActivityInterface, SlidingMenuFragment.FragmentActivityInterface {

    private static final Logger log = LoggerFactory.getLogger(ComposeActivity.class);

    /**
     * Tag under which the teaser fragment is attached, so showTeaser and a restore can find an
     * existing one instead of adding another.
     */
    private static final String TEASER_FRAGMENT = "teaserFragment";
    /**
     * Tag type sent with a custom poster message when insert creates it.
     */
    private static final String POSTER_MESSAGE = "POSTER_MESSAGE";

    /**
     * Wink being composed; set by showTeaser, then filled in by insert with delay, message tag and
     * picture uid before it is posted.
     */
    private WinkResource winkResource;
    private String posterMessage = null;
    /**
     * Tag id attached to the wink; set from a list selection or from the tag created for a poster
     * message, which overwrites the selection.
     */
    private Long messageTagId = null;

    /**
     * Posting delay from the time picker; 0 or less means no delay, and a positive value keeps the
     * twitterButton view checked whenever attachFragment swaps fragments.
     */
    private int delaySeconds = 0;

    /**
     * True while the teaser fragment is shown, so a restore re-attaches it; cleared by cancel,
     * Back and a new intent.
     */
    private boolean teaserFragmentSelected;

    @Pref
    protected VipWinkSharedPreferences_ preferences;

    private Fragment composeFragment;

    /**
     * Action codes from the time picker callback: CANCELED clicks the twitterButton view and
     * NOTIFY shows the exceeds_seven_days message; any other value only stores the delay.
     */
    private static int CANCELED = 0;
    private static int NOTIFY = 2;

    @RestService
    protected WinkRestClient winkRestClient;

    @RestService
    protected AccountRestClient accountRestClient;

    @Extra
    protected String filter;

    /**
     * Request codes that let onActivityResult tell the two picker results apart from anything else
     * it receives.
     */
    private static final int CAMERA_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 101;

    @Bean
    protected VipWinkAuthStore vipWinkAuthStore;
    @Bean
    protected VipWinkRestInterceptor vipWinkRestInterceptor;

    /**
     * Local path of the picked or captured image; null means the wink is posted without a picture.
     */
    private String imagePath;
    private Uri fileUri; // file url to store image/video

    @AfterInject
    protected void afterInject() {
        // Both generated REST clients get their templates set up by the interceptor bean once
        // injection is done, before any call; the image upload in insert builds its own template
        // and sets its headers itself.
        RestTemplate restTemplate = winkRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
        restTemplate = accountRestClient.getRestTemplate();
        vipWinkRestInterceptor.configureRestTemplate(restTemplate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true, true);

        // Kept in a field so the activity holds the fragment it attached; a restored one is reused
        // rather than replaced.
        composeFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);
        if (composeFragment == null)
        {
            composeFragment = new ComposeFragment_();

            attachFragment(R.id.single_column_container, composeFragment, false);

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent returns to plain composing, so the teaser flag is cleared and a compose
        // fragment is attached only if the container holds none.
        teaserFragmentSelected = false;
        menuDrawer.closeMenu();

        composeFragment = getSupportFragmentManager().findFragmentById(R.id.single_column_container);
        if (composeFragment == null) {
            composeFragment = new ComposeFragment_();
            attachFragment(R.id.single_column_container, composeFragment, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(android.R.id.content));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any queued or running insertWink task when the screen leaves the foreground; the
        // true flag lets a running one be interrupted.
        BackgroundExecutor.cancelAll("insertWink", true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WinkResource goes in as a Serializable and the Uri as a Parcelable; posterMessage and
        // messageTagId are not saved, so they are null after a restore.
        outState.putSerializable("winkResource", winkResource);
        outState.putString("imagePath", imagePath);
        outState.putParcelable("fileUri", fileUri);
        outState.putBoolean("teaserFragmentSelected", teaserFragmentSelected);
        outState.putInt("delaySeconds", delaySeconds);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
        winkResource = (WinkResource) savedInstanceState.getSerializable("winkResource");
        imagePath = savedInstanceState.getString("imagePath");
        fileUri = savedInstanceState.getParcelable("fileUri");
        teaserFragmentSelected = savedInstanceState.getBoolean("teaserFragmentSelected");
        // The teaser fragment comes back from the fragment manager on recreation, so one is
        // attached only when the tag lookup finds none.
        if (teaserFragmentSelected) {
            TeaserFragment teaserFragment;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TEASER_FRAGMENT);
            if (fragment == null) {
                teaserFragment = new TeaserFragment_();
                attachFragment(R.id.single_column_container, TEASER_FRAGMENT, teaserFragment, true);
            }
        }
        delaySeconds = savedInstanceState.getInt("delaySeconds");
    }

    @Override
    @UiThread
    public void show(String message) {
        showProgressDialog(message);
    }
    @Override
    @UiThread
    public void hide() {
        dismissProgressDialog();
    }

    @Override
    public void onFragmentClick(int action, Integer delaySeconds) {

        // Both branches act before the delay is stored, so the value arrives in the field whatever
        // the action.
        if (action == CANCELED) {
            AQuery aq = new AQuery(this);
            aq.find(R.id.twitterButton).click();
        } else if (action == NOTIFY) {
            showToast(getResources().getString(R.string.exceeds_seven_days), false);
        }

        // Stored for every action, including CANCELED and NOTIFY; insert reads it later, where 0
        // or less posts without a delay.
        this.delaySeconds = delaySeconds;
    }

    @Override
    public void showTeaser(WinkResource winkResource) {
        // Kept for insert, which fills and posts this same object.
        this.winkResource = winkResource;


        TeaserFragment teaserFragment;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TEASER_FRAGMENT);
        // Looking up by tag keeps repeated calls from stacking a second teaser fragment over the
        // first.
        if (fragment == null)
        {
            teaserFragment = new TeaserFragment_();
            attachFragment(R.id.single_column_container, TEASER_FRAGMENT, teaserFragment, true);
        }

        teaserFragmentSelected = true;
    }

    @Override
    public void cancelTimeDelay() {
        // Zero is read by insert as no delay and stops attachFragment from re-checking the
        // twitterButton view.
        delaySeconds = 0;
    }
    @Override
    public void showTimeDelayDialog() {
        TimeDatePickerFragment newFragment = new TimeDatePickerFragment_();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Shown as a dialog with no tag, on a transaction that show commits itself.
        newFragment.show(ft, null);
    }


    @Override
    public void attachFragment(int containerId, Fragment fragment, boolean addToBackStack) {

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace removes whatever is in the container first, so only one fragment sits there.
        trans.replace(containerId, fragment);

        if (addToBackStack)
        {
            // Add this transaction to the back stack
            trans.addToBackStack(null);
        }
        // commitAllowingStateLoss lets the swap go through even after the state has been saved, at
        // the cost of that swap being missing from the saved state.
        trans.commitAllowingStateLoss();
        // The swap runs now, so the toggle found below is the new fragment's.
        getSupportFragmentManager().executePendingTransactions();

        // A newly attached fragment starts with its toggle unchecked, so a stored positive delay
        // is shown again; e.g. 3600 keeps the twitterButton view checked, while 0 leaves it as the
        // fragment set it.
        if (delaySeconds > 0) {
            AQuery aq = new AQuery(this);
            aq.find(R.id.twitterButton).checked(true);
        }
    }



    @Override
    public String getImagePath() {
        return imagePath;
    }

    @Background(id="insertWink")
    protected void insert(Integer delaySeconds, int retryCount) {

        try {
            // show and hide carry @UiThread, so they may be called from this thread; the finally
            // below always hides the dialog, even after an early return.
            show(getResources().getString(R.string.post_wink));

            // 0 or below is sent as no delay, a null; e.g. 0 gives null and 3600 stays 3600.
            if (delaySeconds <= 0) {
                winkResource.setDelayInSeconds(null);
            } else {
                winkResource.setDelayInSeconds(delaySeconds);
            }

            // A typed poster message becomes a new tag whose id replaces any tag chosen from the
            // list; if creating it fails, the earlier messageTagId stays and posting goes on.
            if (!StringUtils.isEmpty(posterMessage)) {
                TagResource tagResource = new TagResource();
                tagResource.setType(POSTER_MESSAGE);
                tagResource.setValue(posterMessage);
                try {
                    TagResource resultTagResource = accountRestClient.postCustomTeaser(tagResource, vipWinkAuthStore.getAccountId());
                    messageTagId = resultTagResource.getResourceId();
                } catch (Exception e) {
                    log.error("Failed to create custom message", e);
                    showErrorToast(e);
                }
            }
            // Left unset on the wink when no tag was chosen or created.
            if (messageTagId != null) {
                winkResource.setMessageTagId(messageTagId);
            }

            if (imagePath != null) {

                // Multipart body with the image file under the field name image, read from disk as
                // the request is written.
                MultiValueMap<String, Object> mvMap = new LinkedMultiValueMap<String, Object>();
                mvMap.add("image", new FileSystemResource(imagePath));
                mvMap.add("name", "image");

                try {

                    HttpHeaders header = new HttpHeaders();

                    header.add("Device", "android");
                    // DeviceId carries the stored GCM registration id.
                    header.add("DeviceId", preferences.gcmRegistrationId().get());

                    // This request does not go through the configured REST clients, so it
                    // authenticates itself with basic auth from the auth store.
                    HttpAuthentication auth = new HttpBasicAuthentication(vipWinkAuthStore.getTwitterId(), vipWinkAuthStore.getPassword());
                    header.setAuthorization(auth);

                    header.setContentType(MediaType.MULTIPART_FORM_DATA);

                    header.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));

                    header.set("Connection", "Close");

                    UriComponentsBuilder builder = UriComponentsBuilder.fromUriString("https://services.app.example/api/v1".concat("/winks/wink-pics"));
                    URI url = builder.build().toUri();

                    SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
                    // Without buffering, the body is streamed to the connection instead of first
                    // being held whole in memory; both timeouts are 15000 ms, 15 seconds.
                    factory.setBufferRequestBody(false);
                    factory.setConnectTimeout(15000);
                    factory.setReadTimeout(15000);

                    RestTemplate restTemplate = new RestTemplate(factory);
                    // The form converter writes the multipart body and the Jackson converter reads
                    // the JSON reply into the map type.
                    restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
                    restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                    HttpEntity<Object> request = new HttpEntity<Object>(mvMap, header);

                    ResponseEntity<Map_StringObject> responseEntity = restTemplate.exchange(url, HttpMethod.POST, request, Map_StringObject.class);
                    Map<String, Object> uploadedImageResult = responseEntity.getBody();

                    // The reply must carry the uid under pictureUid; it is what links the uploaded
                    // picture to the wink.
                    String pictureUid = (String) uploadedImageResult.get("pictureUid");

                    winkResource.setPicture1uid(pictureUid);

                } catch (Exception e) {
                    // Retries once, only when the message holds the phrase past its first
                    // character: the first failure gives count 1 and retries, a failure inside
                    // that retry gives count 2 and is reported.
                    int count = retryCount + 1;
                    if (count <= 1 && e.getMessage() != null && e.getMessage().indexOf("Connection reset by peer") > 0) {
                        this.insert(delaySeconds, count);
                        // the retry posts the wink itself
                        return;
                    } else {
                        // send the exception to google analytics
                        Tracker t = getTracker(TrackerName.APP_TRACKER);
                        // Upload failures go to analytics as non-fatal, described by the upload
                        // name, the message and the class name; the wink is then still posted,
                        // without a picture uid.
                        t.send(new HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        AppTrackerName.UPLOAD_IMG + "-" + e.getMessage() + "-" + this.getClass().getSimpleName())
                                .setFatal(false)
                                .build());
                        log.error("Failed to upload image", e);
                        showErrorToast(e);
                    }
                }

                // The photo the camera took for this wink is deleted after the upload, whether it
                // worked or not; a picture chosen from the gallery stays the user's.
                if (fileUri != null && imagePath.equals(fileUri.getPath())) {
                    File file = new File(imagePath);
                    file.delete();

                    // notify gallery image was deleted
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                }

            }

            try {
                // Posted after the tag and image steps even when they failed, so the wink can go
                // out without its custom message or picture.
                winkRestClient.wink(winkResource, vipWinkAuthStore.getAccountId());
                // Only reached when the post did not throw, so a failed post keeps the user on
                // this screen.
                nextScreen();
            } catch (Exception e) {
                // send the exception to google analytics
                Tracker t = getTracker(TrackerName.APP_TRACKER);
                t.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(
                                AppTrackerName.POST_WINK + "-" + e.getMessage() + "-" + this.getClass().getSimpleName())
                        .setFatal(false)
                        .build());
                log.error("Failed to insert wink", e);
                showErrorToast(e);

            }

        } finally {
            // Runs on every exit from this method, including the early return after starting a
            // retry.
            hide();
        }
    }

    @UiThread
    protected void nextScreen() {
        // Called from insert's background thread and moved onto the UI thread by @UiThread; this
        // activity is not finished here and stays beneath the new one.
        Intent intent = new Intent(this, WinkActivity_.class);

        startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // finish the ComposeActivity
        finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both pickers share one handling path; the call to super above has already seen the
        // result.
        if (requestCode == CAMERA_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                // The gallery returns a content Uri in the data; the camera, told where to write
                // by EXTRA_OUTPUT, may return no data, so the path of the file Uri made in
                // getCameraImage is used instead.
                if (data != null && data.getData() != null) {
                    imagePath = getRealPathFromURI(this, data.getData());
                } else {
                    imagePath = fileUri.getPath();
                }

                // A provider that gives no file path (a document or cloud picture) leaves no
                // image to preview or upload.
                if (imagePath != null) {
                    showImagePreview();
                } else {
                    showToast(getResources().getString(R.string.image_upload_failed), false);
                }

            } else if (resultCode != Activity.RESULT_CANCELED) {
                // Cancelling the picker is silent; any other non-OK code is shown, e.g. code 5
                // appends Result Code:5 to the message.
                showToast(getResources().getString(R.string.image_upload_failed) + " Result Code:" + resultCode, false);
            }
        }
    }

    @UiThread
    protected void showImagePreview() {

        AQuery aq = new AQuery(this);

        // 320 dp becomes pixels for the screen density, e.g. 640 px at density 2.0, and is passed
        // to AQuery as the image's target width.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics());
        int px = Math.round(pixels);
        aq.id(R.id.winkImageView).image(new File(getImagePath()), px);
        aq.id(R.id.deleteWinkImageView).image(R.drawable.ic_action_cancel);

        EditText winkEditText = aq.id(R.id.winkText).getEditText();
        // Setting the text to itself and then the selection to its length leaves the cursor after
        // what was typed.
        winkEditText.setText(winkEditText.getText());
        winkEditText.setSelection(winkEditText.length());

    }


    @Override
    public void getCameraImage() {
        //use standard intent to capture an image
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // create a file to save the image
        fileUri = getOutputMediaFileUri();
        // A null Uri means the picture directory could not be created, so the camera is never
        // started.
        if (fileUri == null) {
            showToast(getResources().getString(R.string.image_upload_failed), false);
            return;
        }

        // set the image file name
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // start the image capture Intent
        startActivityForResult(captureIntent, CAMERA_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    @Override
    public void getGalleryImage() {
        Intent intent = new Intent();
        // Any image type; the chooser lets the user pick which app supplies it.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void setImagePath(String imagePath) {
        // Setting null drops the image, so insert posts the wink without uploading a picture.
        this.imagePath = imagePath;
    }


    /**
     * Looks up the file path in the MediaStore DATA column of the first row, and always closes the
     * cursor; null when the provider has no such path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
            // column; the finally still closes the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(){
        // null when getOutputMediaFile cannot create the directory.
        File mediaFile = getOutputMediaFile();
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Vipwink");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs also creates missing parents; on failure the null makes getCameraImage stop
            // before starting the camera.
            if (! mediaStorageDir.mkdirs()){
                Log.d("Vipwink", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name uses the current time to the second, as IMG_yyyyMMdd_HHmmss.jpg, so two photos
        // taken in the same second get the same file.
        String imagePath = mediaStorageDir.getPath();
        if (imagePath.startsWith("file://")) {
            imagePath = imagePath.substring(7, imagePath.length());
        }
        File mediaFile = new File(imagePath + File.separator + "IMG_"+ timeStamp + ".jpg");

        return mediaFile;
    }

    @Override
    public void onItemSelected(BaseListItem baseListItem) {

        // A null selection clears the chosen tag; a poster message still creates and sets its own
        // tag when the wink is posted.
        if (baseListItem == null) {
            messageTagId = null;
        } else {
            messageTagId = baseListItem.getId();
        }
    }

    @Override
    public void newPosterMessage(String posterMessage) {
        // Only stored here; insert turns it into a tag when the wink is posted.
        this.posterMessage = posterMessage;
    }

    @Override
    public String getPosterMessage() {
        return this.posterMessage;
    }

    @Override
    public void cancel() {
        teaserFragmentSelected = false;
        // Returns to a fresh compose fragment without a back stack entry; replace removes the
        // teaser, and a positive delay re-checks the toggle.
        attachFragment(R.id.single_column_container, new ComposeFragment_(), false);
    }

    @Override
    public void insert() {
        // Starts the first attempt with retryCount 0 and the current delay boxed.
        this.insert(Integer.valueOf(delaySeconds), 0);
    }

    @Override
    public void onBackPressed() {
        // Cleared before the back stack pops so a later recreation does not bring the teaser back.
        teaserFragmentSelected = false;
        super.onBackPressed();
    }
}
