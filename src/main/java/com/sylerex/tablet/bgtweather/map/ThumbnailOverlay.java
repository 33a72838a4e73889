/*
 * Draws a thumbnail bitmap in a light gray frame above a geo point on the map, and decides whether
 * map taps hit it. draw() and onTap() both project the point to pixels and work out the same
 * rectangle: the bitmap's width centred on the point, with its bottom edge half the marker height
 * above it. A tap inside the rectangle is consumed. A tap anywhere else asks the custom map view
 * to remove the thumbnail and then passes the tap to the base overlay.
 */
package com.sylerex.tablet.bgtweather.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class ThumbnailOverlay extends Overlay {
	private final static int BRODER_WIDTH = 2;
	private Context mContext;
	private CustomMapView mMapView;
	private Bitmap mThumbnail;
	private CustomGeoPoint mGeoPoint;
	private int mMakerHeight;
	private int mMakerWidth;

	private static final String TAG = "LandMarkOverlay";

	public ThumbnailOverlay(MapView mapView, Bitmap thumbnail, Context context,
			CustomGeoPoint cgp, int makerH) {
		mContext = context;
		// The map view passed in must be a CustomMapView, or this cast throws ClassCastException;
		// onTap needs the subtype to call removeThumbnail.
		mMapView = (CustomMapView) mapView;
		mThumbnail = thumbnail;
		mGeoPoint = cgp;
		mMakerHeight = makerH;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Log.d(TAG, "onTap=");
		Point point = new Point();
		mapView.getProjection().toPixels(p, point);

		int xPick = point.x;
		int yPick = point.y;

		int xL, xR, yU, yD;
		Point ptCenter = new Point();
		mapView.getProjection().toPixels(mGeoPoint, ptCenter);
		// Hit box is the drawn bitmap: its width centred on the point, with its bottom half the
		// marker height above the point. For example, width 100 at x 300 gives 250 to 350.
		xL = ptCenter.x - mThumbnail.getWidth() / 2;
		xR = xL + mThumbnail.getWidth();
		yD = ptCenter.y - mMakerHeight / 2;
		yU = yD - mThumbnail.getHeight();
		Log.d(TAG, "p=" + xPick + ',' + yPick + " t=" + xL + ',' + yD + " tM="
				+ xR + ',' + yU);
		// The comparisons are strict, so a tap exactly on an edge of the bitmap counts as a miss.
		if (xPick > xL && xPick < xR && yPick < yD && yPick > yU) {
			Log.d(TAG, "mGeoPoint=" + mGeoPoint.getTitle());
			return true;
		} else {
			// The thumbnail is removed before the base overlay handles the tap.
			mMapView.removeThumbnail();
			return super.onTap(p, mapView);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point selDestinationOffset = new Point();
		mapView.getProjection().toPixels(mGeoPoint, selDestinationOffset);

		int width = mThumbnail.getWidth();
		int hight = mThumbnail.getHeight();
		// The frame reaches the border width past each side of the bitmap; a 100x80 bitmap gives
		// -2..102 by -2..82, a 104x84 gray rectangle before it is offset.
		RectF windowRect = new RectF(-BRODER_WIDTH, -BRODER_WIDTH,
				width + BRODER_WIDTH, hight + BRODER_WIDTH);

		int dx = selDestinationOffset.x - width / 2;
		int dy = selDestinationOffset.y - hight - mMakerHeight / 2;
		windowRect.offset(dx, dy);

		Paint painter = new Paint();
		painter.setColor(Color.LTGRAY);
		canvas.drawRect(windowRect, painter);

		// Adding the border width back to the frame's corner puts the bitmap at dx,dy, so the gray
		// shows only as a 2-pixel frame around it.
		canvas.drawBitmap(mThumbnail, windowRect.left + BRODER_WIDTH,
				windowRect.top + BRODER_WIDTH, painter);
		super.draw(canvas, mapView, false);
	}

}
