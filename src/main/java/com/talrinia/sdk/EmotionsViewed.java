package com.talrinia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.talrinia.sdk.utils.CustomAdapterViewed;
import com.talrinia.sdk.utils.DbHandler;

/**
 * Lists the items the user has viewed, with play, share and delete on each row.
 */
public class EmotionsViewed extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setAdapter(new CustomAdapterViewed(this, new DbHandler(this).getAllViewed(this)));
		setContentView(listView);
	}
}
