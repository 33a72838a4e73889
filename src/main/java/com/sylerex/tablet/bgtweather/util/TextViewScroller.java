/*
 * Measures how wide a TextView's text, or a given string, draws with that view's paint.
 */
package com.sylerex.tablet.bgtweather.util;

import android.graphics.Rect;
import android.text.TextPaint;
import android.widget.TextView;

public class TextViewScroller {

	/**
	 * get the width of the text on the specific text view
	 */
	public static int getTextWidthOfView(TextView textView) {
		Rect bounds = new Rect();
		String text = "";
		TextPaint textPaint = new TextPaint();
		// With a null view it measures an empty string with a fresh TextPaint.
		if (textView != null) {
			text = textView.getText().toString();
			textPaint = textView.getPaint();
		}

		// getTextBounds gives the tight bounds of the drawn glyphs, so the width can differ
		// slightly from the advance width.
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();

		return width;
	}

	/**
	 * Unlike the overload above, neither textView nor text may be null here.
	 */
	public static int getTextWidthOfView(TextView textView, String text) {
		Rect bounds = new Rect();
		TextPaint textPaint = textView.getPaint();

		textPaint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();

		return width;
	}
}
