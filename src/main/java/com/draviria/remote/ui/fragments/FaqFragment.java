package com.draviria.remote.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.draviria.remote.ads.AdPlacement;
import com.draviria.remote.device.BaseItem.DataType;
import com.draviria.remote.device.FeaturedItem;
import com.draviria.remote.phone.R;
import com.draviria.remote.ui.FaqListAdapter;
import com.draviria.remote.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing an overview of frequently asked questions.
 */
public class FaqFragment extends GridListFragment implements TextWatcher {

	/**
	 * Constructs a new instance of the {@link FaqFragment}.
	 */
	public FaqFragment() {
		// empty
	}

	/**
	 * Constructs a new instance of the {@link FaqFragment}.
	 * 
	 * @param cx
	 *            the app {@link Context}.
	 */
	public FaqFragment(Context cx) {
		// Sets the inherited context that onTextChanged uses to build adapters.
		super();
		super.context = cx;
	}

	/**
	 * Filters the {@link List} of {@link FeaturedItem} and returns the items
	 * whose title or description contain the specified search String.
	 * 
	 * @param search
	 *            the search String.
	 * @return the filtered {@link List} of {@link FeaturedItem}.
	 */
	private ArrayList<FeaturedItem> filterItems(String search) {
		// A null item list gives an empty result. Matching ignores case and checks both title and
		// description.
		ArrayList<FeaturedItem> result = new ArrayList<FeaturedItem>();
		if (items != null) {
			for (FeaturedItem item : items) {
				String description = item.getDescription();
				String title = item.getTitle();
				if (AppUtils.containsIgnoreCase(title, search) || AppUtils.containsIgnoreCase(description, search)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	/*
	 * =============================================================
	 * Overrides
	 * =============================================================
	 */

	@Override
	protected ArrayAdapter<FeaturedItem> createAdapter(Context cx, List<FeaturedItem> items) {
		// The adapter is created with resource id 0.
		return new FaqListAdapter(cx, 0, items);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// empty; not used
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// empty; not used
	}

	@Override
	protected void setupViews() {
		showProgress();
		// The progress is shown before loading, and this fragment is passed to the loader.
		loader.loadFaqs(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.faq_fragment;
	}

	@Override
	protected DataType getAnalyticsScreen() {
		return DataType.TYPE_FAQ;
	}

	@Override
	protected AdPlacement getBannerType() {
		return AdPlacement.FAQ_SCREEN_BANNER;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.settings_faq_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View content = super.onCreateView(inflater, parent, savedInstanceState);
		// The search listener is attached only when the superclass returned a view.
		if (content != null) {
			EditText editText = (EditText) content.findViewById(R.id.search_faq);
			editText.addTextChangedListener(this);
		}
		return content;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each change filters the full item list again, so deleting characters widens the results.
		// For example, going from "wi" back to "w" matches more items.
		ArrayList<FeaturedItem> filteredItems = filterItems(s.toString());
		// A new adapter is built per keystroke instead of the old one being updated.
		ArrayAdapter<FeaturedItem> adapter = createAdapter(context, filteredItems);
		gridView.setAdapter(adapter);
	}

}
