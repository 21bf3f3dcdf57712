/*
 * Turns WinkItem objects into wink_row views. getView reuses a recycled row or inflates a new one,
 * then fills in the name, the @username, the message rendered from HTML and the posted time. It
 * loads the profile thumbnail at a width of 50 dp and passes a tap on the row to the list
 * fragment's onItemClickListener with that row's item.
 */
package com.telretec.vipwink.utils;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telretec.vipwink.R;
import com.telretec.vipwink.ui.fragments.AbstractListFragment;
import com.telretec.vipwink.ui.listitems.WinkItem;

/**
 * Rows of a wink stream: picture, name, @username, message and age. A tapped row goes to the list
 * fragment's item listener.
 */
public class WinksAdapter extends ArrayAdapter<WinkItem> {

    private final LayoutInflater layoutInflater;
    private final AbstractListFragment fragment;

    public WinksAdapter(Context context, AbstractListFragment fragment) {
        // Layout resource 0 is passed because getView inflates wink_row itself and never falls
        // back to ArrayAdapter's own view creation.
        super(context, 0);
        this.layoutInflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        if (resultView == null) {
            resultView = layoutInflater.inflate(R.layout.wink_row, null);
        }
        final WinkItem item = getItem(position);
        ((TextView) resultView.findViewById(R.id.winkName)).setText(item.getName());
        ((TextView) resultView.findViewById(R.id.winkHashTag)).setText("@" + item.getUsername());
        ((TextView) resultView.findViewById(R.id.winkBody)).setText(Html.fromHtml(item.getMessage()));
        ((TextView) resultView.findViewById(R.id.winkPosted)).setText(item.getPosted());

        // Converts 50 dp to whole pixels for the screen density, so 50 dp at density 2.0 gives 100
        // px. That value is the target width AQuery scales the thumbnail to; the two false flags
        // skip memory and file caching.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()));
        new AQuery(resultView).id(R.id.winkIcon).image(item.getProfileThumbnail(), false, false, px, 0);

        // The listener is set again each time the row is bound, so a recycled row reports the
        // position it now shows and not the one it was first built for.
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onItemClickListener.onItemSelected(getItem(position));
            }
        });
        return resultView;
    }
}
