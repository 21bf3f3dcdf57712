/*
 * One page of a swipeable tutorial that shows the bitmap for its page number and forwards its two
 * buttons to the host activity. create stores the 1-based page number in the arguments, onCreate
 * reads it back, and once the views are bound afterViews shows bitmap pageNumber - 1 from the list
 * the activity supplies. onAttach requires the activity to implement FragmentActivityInterface,
 * and onDetach clears it along with the image view.
 */
package com.telretec.vipwink.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telretec.vipwink.R;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EFragment(R.layout.fragment_screen_slide_page)
public class ScreenSlidePageFragment extends SherlockFragment {
    private static final Logger log = LoggerFactory.getLogger(ScreenSlidePageFragment.class);

    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    FragmentActivityInterface fragmentActivityInterface;

    /**
     * Host callbacks: cancel and neverShowTutorialAgain serve the two buttons, and tutorialBitMap
     * supplies the page images, indexed from page 1 at position 0.
     */
    public interface FragmentActivityInterface {
        void cancel();
        List<Bitmap> tutorialBitMap();
        void neverShowTutorialAgain();
    }

    @ViewById(R.id.tutorialScreen)
    public ImageView imageView;

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int pageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static ScreenSlidePageFragment_ create(int pageNumber) {
        // Builds the ScreenSlidePageFragment_ subclass, which carries the view and click bindings;
        // the page number goes in the arguments bundle, which the framework restores when it
        // recreates the fragment.
        ScreenSlidePageFragment_ fragment = new ScreenSlidePageFragment_();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor so the framework can recreate the fragment; its state travels
     * in the arguments.
     */
    public ScreenSlidePageFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach and before the views are bound, so both the page number and the host
        // are set when afterViews calls setPageSource.
        pageNumber = getArguments().getInt(ARG_PAGE);
    }

    @AfterViews
    protected void afterViews() {
        setPageSource();
    }

    public void setPageSource() {

        // Pages 1 to 3 are handled; page n shows bitmap n - 1 only when the list has at least n
        // entries, so page 3 with two bitmaps leaves the image unchanged. Any other page number is
        // only logged.
        switch(pageNumber) {
            case 1:
                //make sure we have that many bitmaps returned
                if (fragmentActivityInterface.tutorialBitMap().size() >= pageNumber) {
                    imageView.setImageBitmap(fragmentActivityInterface.tutorialBitMap().get(pageNumber-1));
                }
                break;
            case 2:
                if (fragmentActivityInterface.tutorialBitMap().size() >= pageNumber) {
                    imageView.setImageBitmap(fragmentActivityInterface.tutorialBitMap().get(pageNumber-1));
                }
                break;
            case 3:
                if (fragmentActivityInterface.tutorialBitMap().size() >= pageNumber) {
                    imageView.setImageBitmap(fragmentActivityInterface.tutorialBitMap().get(pageNumber-1));
                }
                break;
            default:
                log.error("Invalid Tutorial Page");
        }
    }

    @Click(R.id.learnMore)
    public void cancel() {
        fragmentActivityInterface.cancel();
    }

    @Click(R.id.neverShowAgain)
    public void neverShowTutorialAgain() {
        fragmentActivityInterface.neverShowTutorialAgain();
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
    public void onDetach() {
        super.onDetach();

        // Releases the view and host references so the detached fragment holds nothing from its
        // old activity.
        imageView = null;
        fragmentActivityInterface = null;
    }
}
