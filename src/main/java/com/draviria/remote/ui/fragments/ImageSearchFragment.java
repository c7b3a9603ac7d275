/*
 * Lets the user pick a channel icon from a web image search or from the device gallery, then hands
 * the choice to the target fragment. onAttach reads the initial term from the arguments, and
 * onCreateView puts it into the search field and searches at once; Enter searches again. Results
 * arrive through onResults and fill or refresh the grid. Tapping a result passes its URL to the
 * target NewChannelFragment. The gallery button starts a picker whose image is decoded, scaled and
 * passed as a bitmap, and both paths end by popping this screen.
 */
package com.draviria.remote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draviria.remote.analytics.AnalyticsTracker;
import com.draviria.remote.device.ImageResult;
import com.draviria.remote.phone.R;
import com.draviria.remote.provider.ImageSearchCallback;
import com.draviria.remote.provider.ImageSearchManager;
import com.draviria.remote.ui.ImageSearchAdapter;
import com.draviria.remote.util.AppUtils;
import com.draviria.remote.util.BitmapUtils;

import java.util.List;

/**
 * Fragment showing the search results of images.
 */
public class ImageSearchFragment extends Fragment implements OnClickListener, OnItemClickListener,
		ImageSearchCallback {

	/**
	 * Request code that onActivityResult matches against the gallery picker's reply.
	 */
	private static final int GALLERY_RESULT = 123;

	private View resultPanel;
	private EditText searchEdit;
	private GridView resultGrid;
	private Button galleryButton;
	private TextView engineText;

	private String searchTerm;

	/**
	 * Last results delivered; onItemClick indexes it by grid position, so it must be the list the
	 * adapter shows.
	 */
	private List<ImageResult> imageResults;

	/**
	 * Set by the constructor, then replaced in onAttach by the application context.
	 */
	private Context context;

	/** Constructor. */
	public ImageSearchFragment() {
		/* empty constructor */
	}

	/**
	 * Constructor with context.
	 * 
	 * @param cx
	 *            the app context
	 */
	public ImageSearchFragment(Context cx) {
		context = cx;
	}

	/** Search images related to the term in the search field. */
	private void performSearch() {
		String term = searchEdit.getText().toString();
		// An empty term is ignored, and the grid keeps its current results.
		if (!TextUtils.isEmpty(term)) {
			searchEdit.clearFocus();
			ImageSearchAdapter adapter = (ImageSearchAdapter) resultGrid.getAdapter();
			if (adapter != null) {
				// Old results are cleared before the new search, so the grid shows no stale images
				// while waiting.
				adapter.setResults(null);
				resultGrid.invalidateViews();
			}
			AppUtils.hideKeyboard(context, searchEdit);
			AnalyticsTracker.logIconSearchUsed();
			ImageSearchManager mgr = ImageSearchManager.getInstance(getActivity().getApplicationContext());
			// Results come back through onResults, or onNoResults, which does nothing.
			mgr.searchImages(term, this);
		}
	}

	/** Close this screen. */
	private void closeScreen() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Returning to the previous back-stack entry is how both the search and gallery paths
		// leave this screen.
		fm.popBackStack();
	}

	/*
	 * ==============================================================
	 * Overrides
	 * ==============================================================
	 */

	@Override
	public void onNoResults() {
		/* empty */
	}

	@Override
	public void onResults(List<ImageResult> results, String engine) {
		// image search result can deliver fast and when the fragment is already
		// gone
		if (results != null && isAdded()) {
			imageResults = results;
			ImageSearchAdapter adapter = (ImageSearchAdapter) resultGrid.getAdapter();
			// The first results create the adapter; later ones are swapped into it.
			if (adapter == null) {
				resultGrid.setAdapter(new ImageSearchAdapter(context.getApplicationContext(), imageResults));
			} else {
				adapter.setResults(imageResults);
				resultGrid.invalidateViews();
			}
			// show image search engine below grid
			if (!TextUtils.isEmpty(engine)) {
				// The engine name is formatted into a resource string; an empty engine keeps the
				// previous text.
				engine = getString(R.string.image_search_engine, engine);
				engineText.setText(engine);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or foreign result skips decoding, but closeScreen still runs, so backing out
		// of the gallery also leaves this screen.
		if (requestCode == GALLERY_RESULT && resultCode == Activity.RESULT_OK) {
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				// Any exception or OutOfMemoryError while loading or scaling leaves the target's
				// icon unchanged.
				try {
					Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage);
					imageBitmap = BitmapUtils.scaleBitmap(context, imageBitmap);
					// The target fragment must have been set by the caller as a
					// NewChannelFragment.
					NewChannelFragment target = (NewChannelFragment) getTargetFragment();
					target.setIconBitmap(imageBitmap);
				} catch (Exception e) {
					/* no exception handling needed */
				} catch (OutOfMemoryError ome) {
					/* no exception handling needed */
				}
			}
		}
		closeScreen();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context replaces any context from the constructor, so no activity is
		// held through this field.
		context = activity.getApplicationContext();

		Bundle args = getArguments();
		if (args != null) {
			// Trimming drops surrounding spaces from the term before it is shown and searched.
			searchTerm = args.getString("extra_search_term").trim();
		}
	}

	@Override
	public void onClick(View v) {
		// trigger intent to open up gallery and select some image
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, GALLERY_RESULT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.image_serach, container, false);

		resultPanel = contentView.findViewById(R.id.search_result_panel);
		resultGrid = (GridView) contentView.findViewById(R.id.search_result_grid);
		resultGrid.setOnItemClickListener(this);

		galleryButton = (Button) contentView.findViewById(R.id.open_gallery_button);
		galleryButton.setOnClickListener(this);

		// set search term and show result
		searchEdit = (EditText) contentView.findViewById(R.id.search_edit_text);
		searchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					performSearch();
					return true;
				}
				return false;
			}
		});
		// performSearch below uses this text, so an empty or missing term means no initial search.
		searchEdit.setText(searchTerm);

		engineText = (TextView) contentView.findViewById(R.id.image_websearch_engine_text);

		performSearch();
		return contentView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position maps directly into imageResults, the list the adapter was given.
		ImageResult result = imageResults.get(position);
		String url = result.getImageURL();
		NewChannelFragment target = (NewChannelFragment) getTargetFragment();
		target.setIconUrl(url);
		closeScreen();
	}

}
