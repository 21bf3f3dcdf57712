/*
 * Shows a three-page tutorial, downloading its images once from the external store before the
 * pager is built. onCreate leaves straight for the login screen when the preference says the
 * tutorial should not be shown. onResume starts the background download, which collects decodable
 * images into a shared list and then builds the pager on the UI thread. The page fragments reach
 * that list through tutorialBitMap(), and cancel or neverShowTutorialAgain move on to the login
 * screen.
 */
package com.telretec.vipwink.ui.activities.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.telretec.vipwink.R;
import com.telretec.vipwink.VipWinkSharedPreferences_;
import com.telretec.vipwink.api.ExternalStoreRestClient;
import com.telretec.vipwink.resources.TutorialBaseCollectionResource;
import com.telretec.vipwink.resources.TutorialResource;
import com.telretec.vipwink.ui.AbstractRestActivityNoBaseActivity;
import com.telretec.vipwink.ui.fragments.ScreenSlidePageFragment;
import com.telretec.vipwink.ui.fragments.ScreenSlidePageFragment_;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.rest.RestService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

@EActivity
public class ScreenSlidePagerActivity extends AbstractRestActivityNoBaseActivity implements ScreenSlidePageFragment.FragmentActivityInterface {

    private static final Logger log = LoggerFactory.getLogger(ScreenSlidePagerActivity.class);

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Must match the number of fragments getFragments creates, since the adapter reports this
     * count and indexes that list.
     */
    private static final int NUM_PAGES = 3;

    @RestService
    ExternalStoreRestClient externalStoreRestClient;

    @Pref
    protected VipWinkSharedPreferences_ preferences;


    /**
     * Images for the pages in download order; set to null in onDestroy, which loadFragment checks
     * to avoid building a pager for a destroyed activity.
     */
    private List<Bitmap> tutorialBitMap = new ArrayList();


    /**
     * Each page is created with its 1-based number, 1 to 3, so page n can be matched to an image.
     */
    private List<Fragment> getFragments() {
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(ScreenSlidePageFragment_.create(1));
        list.add(ScreenSlidePageFragment_.create(2));
        list.add(ScreenSlidePageFragment_.create(3));

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide_pager);
        setTitle("");
        // The tutorial screen is skipped entirely once the preference has been turned off by
        // neverShowTutorialAgain.
        if (!preferences.showTutorial().get()) {
            cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a download still running when the activity goes away.
        BackgroundExecutor.cancelAll("tutorial", true);
        unbindDrawables(findViewById(android.R.id.content));
        // Clearing the field signals loadFragment not to build the pager.
        tutorialBitMap = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The images are fetched once; a later resume keeps the pager already built from them.
        if (pager == null) {
            getTutorial();
        }

    }

    @UiThread
    public void show(String message) {
        showProgressDialog(message);
    }

    @UiThread
    public void hide() {
        dismissProgressDialog();
    }

    @Background(id = "tutorial")
    protected void getTutorial() {
        show(getResources().getString(R.string.load_tutorial));
        // The list this download fills, even if onDestroy clears the field meanwhile.
        List<Bitmap> bitmaps = tutorialBitMap;
        try {
            // A failure fetching the list of image URLs stops the loop and shows a toast; a
            // failure on one image is only logged and the rest are still tried.
            TutorialBaseCollectionResource<TutorialResource> tutorialCollectionResource = externalStoreRestClient.getTutorial();
            List<TutorialResource> tutorialResources = tutorialCollectionResource.getTutorialUrlList();
            for (TutorialResource tutorialResource : tutorialResources) {
                URL urlImage = null;
                try {
                    urlImage = new URL(tutorialResource.getTutorialUrl());
                    Bitmap bmp = null;
                    try {
                        // decodeStream returns null for data it cannot decode, and that image is
                        // skipped.
                        InputStream imageStream = urlImage.openConnection().getInputStream();
                        try {
                            bmp = BitmapFactory.decodeStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        if (bmp != null) {
                            bitmaps.add(bmp);
                        }
                    } catch (MalformedURLException e) {
                        log.error("Check the tutorial image source json file:" + urlImage, e);
                    } catch (IOException e) {
                        log.error("Check the External Storage Server" + urlImage, e);
                    }
                } catch (MalformedURLException e) {
                    log.error("Check the tutorial image source json file:" + urlImage, e);

                }
            }
        } catch (ResourceAccessException resourceAccessException) {
            log.error("Failed to get tutorial from external storage check network connection", resourceAccessException);
            showToast("Failed to get tutorial from external storage check network connection" + resourceAccessException.getMessage(), true);
        } catch (Exception e) {
            log.error("Failed to get tutorial from external storage", e);
            showToast("Failed to get tutorial from external storage" + e.getMessage(), true);
        } finally {
            hide();
        }
        // Runs after a failure as well, so the pager is still built with whatever images arrived,
        // possibly none.
        loadFragment();
    }

    @UiThread
    protected void loadFragment() {
        // Nothing is shown once the activity is destroyed.
        if (tutorialBitMap == null) {
            return;
        }
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), getFragments());
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onBackPressed() {

        // Back steps to the previous page and leaves only from the first, or while the pager is
        // still loading.
        if (pager == null || pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void cancel() {
        LoginActivity_.intent(this).start();
        finish();
    }

    @Override
    public void neverShowTutorialAgain() {
        // The preference is written before leaving, so onCreate skips the tutorial from the next
        // launch on.
        preferences.showTutorial().put(false);
        cancel();
    }

    @Override
    public List<Bitmap> tutorialBitMap() {
        return tutorialBitMap;
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback and then
     * removing all children of every group so the views no longer hold each other.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of pages out of view rather than the
     * fragments themselves.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragments;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count is fixed rather than taken from the list, so the list must hold at least
            // NUM_PAGES fragments.
            return NUM_PAGES;
        }
    }

}
