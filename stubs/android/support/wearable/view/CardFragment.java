// Stand-in for the Wear support library's CardFragment (android.support.wearable.view.CardFragment), which cannot be
// had here. Shows the content view of onCreateContentView in a card at the bottom of the page; the card is the
// container handed to onCreateContentView.
package android.support.wearable.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CardFragment extends Fragment {

    public CardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout page = new FrameLayout(inflater.getContext());
        // The card is a plain padded FrameLayout here, whereas the library wraps content in a
        // styled CardFrame with a card background.
        FrameLayout card = new FrameLayout(inflater.getContext());
        int margin = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
        card.setPadding(margin, margin, margin, margin);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.setMargins(margin, margin, margin, margin);
        page.addView(card, params);
        View content = onCreateContentView(inflater, card, savedInstanceState);
        if (content != null) {
            card.addView(content);
        }
        return page;
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
