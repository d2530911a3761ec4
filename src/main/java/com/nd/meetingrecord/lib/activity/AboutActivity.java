/*
 * Builds the about screen: a back button that closes it, a title, and two tappable text views. One
 * opens the website string resource in a browser; the other starts an email to the configured
 * address through a system chooser.
 */
package com.nd.meetingrecord.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.nd.meetingrecord.lib.R;

/**
 * Description: 关于
 * 
 */

public class AboutActivity extends BaseActivity {
	@Override
	protected void init() {
		setContentView(R.layout.about);

		findViewById(R.id.btnTopBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.tvTopTitleName);
		tv.setText(R.string.about);

		TextView website = (TextView) findViewById(R.id.website);
		website.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is read through ctx, which BaseActivity sets before it calls init, so
				// each tap opens the same resource value.
				String url = ctx.getResources().getString(R.string.website);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}

		});

		TextView mail = (TextView) findViewById(R.id.mail_address);
		mail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mail_address = ctx.getResources().getString(R.string.mail_address);
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				// The rfc822 type limits the chooser to apps that handle email messages, and
				// EXTRA_EMAIL expects an array, so the single address is wrapped in one.
				intent.setType("message/rfc822");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mail_address });
				startActivity(Intent.createChooser(intent, "Send Email"));
			}

		});
	}
}
