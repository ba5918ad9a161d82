/*
 * Lets the user pick a friend to mention. onCreate first checks the stored token time for the
 * requested service and, if the token has run out, finishes at once with a timeout result.
 * Otherwise load() asks the matching share client for the friend list, its callback parses the
 * JSON into names, and show() copies the names that contain the search text into the adapter.
 * Every edit of the search box calls show() again over the full list, and both outcomes finish
 * with the same resultCode.
 */
package com.zenvomex.magic.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvomex.magic.R;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists whom the bound account follows (type 1 Sina, 2 Tencent, 3 RenRen), filtered by the search
 * box. A pick returns "friend" with the name to @; an expired token returns "timeout" with the
 * type so that the share screen signs in again.
 */
public class Friends extends Activity {
	public static final int requestCode = 5;
	public static final int resultCode = 6;

	/**
	 * Service type from the TYPE extra; it chooses the token check, the request and the JSON
	 * layout.
	 */
	private int type;
	private EditText search;
	private ProgressBar progressBar;
	/**
	 * Every parsed name; the adapter holds only the filtered subset, so show() can always filter
	 * again from here.
	 */
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);
		HeaderConfig config = new HeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_back_selector);
		config.setHeaderListener(new CommonHeaderView.CommonHeaderListener() {
			@Override
			public void onHeaderItemClick(View v, int tag, CommonHeaderView commonHeader) {
				if (tag == R.drawable.btn_back_selector) {
					finish();
				}
			}
		});
		((CommonHeaderView) findViewById(R.id.main_common_header)).setupHeader(config);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		search = (EditText) findViewById(R.id.et_search);
		ListView listView = (ListView) findViewById(R.id.listview);
		// The adapter gets its own list, so adapter.clear() in show() never empties names.
		adapter = new ArrayAdapter<String>(this, R.layout.friend_item, R.id.friend, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("friend", adapter.getItem(position));
				setResult(resultCode, intent);
				finish();
			}
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				show();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// getExtras() is used without a null check, so the caller must always start this screen
		// with the TYPE extra.
		type = getIntent().getExtras().getInt(CommonShareActivity.TYPE);
		if (isTimeOut()) {
			Toast.makeText(this, R.string.is_time_out, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("timeout", true);
			intent.putExtra(CommonShareActivity.TYPE, type);
			setResult(resultCode, intent);
			finish();
			return;
		}
		load();
	}

	private boolean isTimeOut() {
		switch (type) {
		case XWeibo.SINA:
			return WeiboEditor.isTimeOut(WeiboEditor.readXTime(this), WeiboEditor.readXExpiresIn(this));
		case QWeibo.QQ:
			return WeiboEditor.isTimeOut(WeiboEditor.readQTime(this), WeiboEditor.readQExpiresIn(this));
		default:
			// Any type other than Sina and Tencent is checked against the RenRen token times.
			return WeiboEditor.isTimeOut(WeiboEditor.readRtime(this), WeiboEditor.readRExpires(this));
		}
	}

	private void load() {
		OAuth_Callback callback = new OAuth_Callback() {
			@Override
			public void success(Object obj) {
				progressBar.setVisibility(View.GONE);
				try {
					parse((String) obj);
					show();
				} catch (JSONException e) {
					// A body that is not the expected JSON is treated like a failed request: the
					// toast is shown and show() is not called, so the adapter keeps its current
					// rows.
					failure(null);
				}
			}

			@Override
			public void failure(Object obj) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(Friends.this, R.string.friend_error, Toast.LENGTH_SHORT).show();
			}
		};
		// A type that matches none of the cases starts no request, so the progress bar is never
		// hidden.
		switch (type) {
		case XWeibo.SINA:
			CommonShareActivity.xWeibo.getFriends4XWeibo(WeiboEditor.readXweiboAccessToken(this),
					WeiboEditor.readXUid(this), callback);
			break;
		case QWeibo.QQ:
			CommonShareActivity.qWeibo.getFriends4QWeibo(WeiboEditor.readQweiboAccessToken(this),
					WeiboEditor.readOpenid(this), callback);
			break;
		case RenRen.RENREN:
			CommonShareActivity.renren.getFriends4RenRen(WeiboEditor.readRAccessToken(this), callback);
			break;
		}
	}

	/** Sina: users[].screen_name; Tencent: data.info[].name; RenRen: [].name. */
	private void parse(String result) throws JSONException {
		JSONArray list;
		String key = "name";
		if (type == XWeibo.SINA) {
			list = new JSONObject(result).getJSONArray("users");
			key = "screen_name";
		} else if (type == QWeibo.QQ) {
			JSONObject data = new JSONObject(result).optJSONObject("data");
			// A Tencent reply without a data object yields an empty list instead of an exception.
			list = data == null ? new JSONArray() : data.getJSONArray("info");
		} else {
			list = new JSONArray(result);
		}
		names.clear();
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString(key));
		}
	}

	private void show() {
		String filter = search.getText().toString();
		adapter.clear();
		for (String name : names) {
			// contains() is case-sensitive and an empty filter matches every name; for example,
			// the filter "an" keeps "Jane" but drops "Anna".
			if (name.contains(filter)) {
				adapter.add(name);
			}
		}
	}
}
