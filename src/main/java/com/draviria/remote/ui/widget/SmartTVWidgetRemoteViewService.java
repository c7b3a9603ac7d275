/*
 * Supplies the channel grid's item views for the widgets set up in BaseWidgetProvider. For each
 * adapter intent the service creates a ChannelListFactory. The factory queries the channel
 * provider in channel_order in onCreate, requeries in onDataSetChanged when the widget signals a
 * refresh, and closes the cursor in onDestroy. getViewAt renders one row as a logo image, or as
 * the channel_id text when there is no logo, and attaches the channel number for the click
 * template.
 */
package com.draviria.remote.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draviria.remote.phone.R;
import com.draviria.remote.BaseApplication;
import com.draviria.remote.provider.ChannelProvider;
import com.draviria.remote.util.BitmapCache;

public class SmartTVWidgetRemoteViewService extends RemoteViewsService {

	@Override
	public RemoteViewsService.RemoteViewsFactory onGetViewFactory(final Intent intent) {
		return new ChannelListFactory(getApplicationContext(), intent);
	}

	class ChannelListFactory implements RemoteViewsService.RemoteViewsFactory {

		private final Context context;
		private final RemoteViews loadingView;
		private final BitmapCache cache;

		private Cursor cursor;

		private int channelIdColumn;
		private int logoColumn;
		private int numberColumn;
		private int idColumn;
		private boolean isKeyguard;
		private boolean isLight;

		public ChannelListFactory(final Context context, final Intent intent) {
			this.context = context;
			// Flags come from the adapter intent extras set in BaseWidgetProvider.onUpdate, and
			// both default to false.
			this.isKeyguard = intent.getBooleanExtra("extra_is_keyguard_widget", false);
			this.isLight = intent.getBooleanExtra("extra_is_light_widget", false);

			// Keyguard and light widgets share the lock-screen item layouts.
			if (isKeyguard || isLight) {
				this.loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_lockscreen_grid_loading_item);
			} else {
				this.loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_grid_loading_item);
			}
			this.cache = ((BaseApplication) this.context.getApplicationContext()).getCache();
		}

		/**
		 * Draws the logo into a new ARGB_8888 bitmap with saturation 0 and alpha 220 of 255,
		 * giving a gray logo at about 86% opacity. The cached original is not changed.
		 */
		private Bitmap makeGrayscale(final Bitmap bitmap) {
			final Bitmap grayscale = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(grayscale);
			final ColorMatrix saturation = new ColorMatrix();
			saturation.setSaturation(0f);
			final Paint paint = new Paint();
			paint.setAlpha(220);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturation);
			paint.setColorFilter(filter);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			return grayscale;
		}

		@Override
		public int getCount() {
			// Before onCreate or after onDestroy, or when the query returned null, the grid is
			// empty.
			if (cursor != null) {
				return cursor.getCount();
			}
			return 0;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return loadingView;
		}

		@Override
		public RemoteViews getViewAt(final int position) {
			int layoutId;
			if (isKeyguard || isLight) {
				layoutId = R.layout.widget_lockscreen_grid_item;
			} else {
				layoutId = R.layout.widget_grid_item;
			}

			final RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
			// getViewAt relies on onCreate having set the cursor and column indices.
			cursor.moveToPosition(position);

			final long id = cursor.getLong(idColumn);
			// The cache is keyed by the row's _id, so each logo blob is decoded once and reused
			// across redraws and widgets.
			Bitmap bitmap = (Bitmap) cache.getBitmap(id);

			if (bitmap == null) {
				final byte[] imageData = cursor.getBlob(logoColumn);

				if (imageData != null) {
					bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					cache.putBitmap(id, bitmap);
				}
			}

			if (bitmap != null) {
				if (isKeyguard) {
					// Grayscale only on the lock screen, while the cache keeps the colored bitmap.
					bitmap = makeGrayscale(bitmap);
				}
				view.setViewVisibility(R.id.channel_logo, View.VISIBLE);
				view.setImageViewBitmap(R.id.channel_logo, bitmap);
				// INVISIBLE rather than GONE keeps the hidden view's space, so items line up
				// whichever one is shown.
				view.setViewVisibility(R.id.channel_name, View.INVISIBLE);

			} else {
				final String name = cursor.getString(channelIdColumn);
				view.setViewVisibility(R.id.channel_name, View.VISIBLE);
				view.setTextViewText(R.id.channel_name, name);
				view.setViewVisibility(R.id.channel_logo, View.INVISIBLE);
			}

			final Intent fillInIntent = new Intent();
			final String number = cursor.getString(numberColumn);
			// Merged into the template PendingIntent, this becomes the channel_number extra that
			// BaseWidgetProvider passes to switchChannel.
			fillInIntent.putExtra("channel_number", number);
			view.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

			// short pause after each item
			try {
				// Each item adds 30 ms on the factory's thread, so a grid of 50 channels takes at
				// least 1.5 s to fill.
				Thread.sleep(30);
			} catch (Exception e) {}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {

			cursor = getContentResolver().query(ChannelProvider.CONTENT_URI,
					null, null, null, "channel_order");

			if (cursor != null) {
				logoColumn = cursor.getColumnIndex("channel_logo");
				channelIdColumn = cursor.getColumnIndex("channel_id");
				numberColumn = cursor.getColumnIndex("channel_list_number");
				idColumn = cursor.getColumnIndex("_id");
			}
		}

		@Override
		public void onDataSetChanged() {
			if (cursor != null) {
				cursor.requery();
			}
		}

		@Override
		public void onDestroy() {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
}
