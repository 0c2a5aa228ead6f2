package com.elmevik.racing;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares the wallpaper's name and page through the apps that take plain text.
 */
public class ShareActivity {

	static void startChooser(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " "
				+ activity.getString(R.string.racing_url));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
	}
}
