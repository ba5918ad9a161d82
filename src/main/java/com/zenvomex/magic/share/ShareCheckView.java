/*
 * Compound row made of an icon, a label and a checkbox, inflated from choose_share_item. Each
 * change of the checkbox state is reported to one CheckListener. The owner fills the icon and text
 * through the setters and registers the listener before the box can change.
 */
package com.zenvomex.magic.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvomex.magic.R;

public class ShareCheckView extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener {
	private Context mContext;
	private TextView textView;
	private CheckBox checkBox;
	private ImageView imageView;
	private CheckListener listener;

	public interface CheckListener {
		void listener(boolean b);
	}

	public ShareCheckView(Context context) {
		this(context, null);
	}

	public ShareCheckView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		LayoutInflater factory = LayoutInflater.from(mContext);
		// Attaching the inflated layout to this view makes its children findable, which init
		// relies on right after.
		factory.inflate(R.layout.choose_share_item, this, true);
		init();
	}

	private void init() {
		imageView = (ImageView) findViewById(R.id.share_image);
		textView = (TextView) findViewById(R.id.share_text);
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(this);
	}

	public void setImageResource(int id) {
		imageView.setImageResource(id);
	}

	public void setTextViewText(String text) {
		textView.setText(text);
	}

	public void setChecked(boolean b) {
		checkBox.setChecked(b);
	}

	public void setCheckBoxListener(CheckListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The listener is called without a null check, so it must be registered before any change,
		// including one made through setChecked.
		listener.listener(isChecked);
	}
}
