package com.zenvomex.magic.picture.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

/**
 * A speech bubble sticker that can be dragged and scaled. A tap asks for its text, which is drawn
 * in the middle of the bubble in the given colour.
 */
public class TextLayer extends PictureLayer {

	private String mText = "";
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextLayer(Context context, LayerParent.LayerSafeCleaner cleaner, Bitmap bubble, int textColor) {
		super(context, cleaner);
		mRotatable = false;
		mTextPaint.setColor(textColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setLayerResource(bubble);
	}

	@Override
	protected void onTap() {
		final EditText input = new EditText(mContext);
		input.setText(mText);
		new AlertDialog.Builder(mContext).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mText = input.getText().toString();
						invalidate();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * The lines fill at most 70% of the bubble's width and half its height.
	 */
	@Override
	protected void drawContent(Canvas canvas) {
		if (mText.length() == 0)
			return;
		String[] lines = mText.split("\n");
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		float size = Math.min(h * 0.5f / lines.length, h * 0.2f);
		mTextPaint.setTextSize(size);
		float widest = 0;
		for (String l : lines)
			widest = Math.max(widest, mTextPaint.measureText(l));
		if (widest > w * 0.7f) {
			size = size * w * 0.7f / widest;
			mTextPaint.setTextSize(size);
		}
		float y = (h - size * lines.length) / 2 - mTextPaint.ascent();
		for (String l : lines) {
			canvas.drawText(l, w / 2, y, mTextPaint);
			y += size;
		}
	}
}
