/*
 * Contact screen with a call button, an email button and four social-page buttons. The call button
 * dials CALL_URI directly, and the email button opens a chooser prefilled with an address and a
 * Feedback subject. Each social button opens its page through openUrl and then closes this screen.
 * A left swipe on the root view also closes it, and setupActionBar sets up navigation and a grey
 * title.
 */
package com.evvatec.selfcare.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvatec.selfcare.mobile.util.OnSwipeTouchListner;

public class GeneralContactUsActivity extends SherlockFragmentActivity {
	
	/**
	 * ACTION_CALL with this tel: URI places the call without showing the dialer first, which
	 * requires the CALL_PHONE permission.
	 */
	String CALL_URI = "tel:5550100";
	
	Context context;
	Button callButton;
	Button emailButton;
	ImageButton fbButton;
	ImageButton twitterBtn;
	ImageButton youtubeBtn;
	ImageButton gplusButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_contact_us);

		View root = findViewById(R.id.mainView);

		if (root != null) {
			// onTouch passes every event to the detector inherited from OnSwipeTouchListner so
			// that onSwipeLeft can fire.
			root.setOnTouchListener(new OnSwipeTouchListner(context) {

				@Override
				public void onSwipeLeft() {
					finish();
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDitector.onTouchEvent(event);
				}
			});
		}

		setupActionBar();
		context = this;

		callButton = (Button) findViewById(R.id.callUsBtn);
		emailButton = (Button) findViewById(R.id.emailBtn);
		fbButton = (ImageButton) findViewById(R.id.facebookBtn);
		twitterBtn = (ImageButton) findViewById(R.id.twitterBtn);
		youtubeBtn = (ImageButton) findViewById(R.id.youtubeBtn);
		gplusButton = (ImageButton) findViewById(R.id.gplusBtn);

		callButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(CALL_URI));
				 startActivity(callIntent);
			}
		});
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The MIME type set here decides which apps the chooser offers.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@examplecom.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");
				startActivity(Intent.createChooser(emailIntent, "Email Us."));
			}
		});
		
		// Each social button starts the viewer and then finishes this activity, so leaving the
		// page returns to the screen before this one.
		fbButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openUrl("https://www.facebook.com/Examplecom");
				finish();
			}
		});
		
		twitterBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openUrl("https://twitter.com/Examplecom");
				finish();
			}
		});
		
		gplusButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openUrl("https://plus.google.com/b/000000000000000000000/000000000000000000000");
				finish();
			}
		});
		
		youtubeBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openUrl("http://www.youtube.com/Examplecom");
				finish();
			}
		});
	}

	/**
	 * Opens the URL with ACTION_VIEW and leaves the choice of app to the system.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);

	}

	/**
	 * Up navigation is enabled only from Honeycomb on, while the background and HTML title are set
	 * on every version.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bar.setDisplayHomeAsUpEnabled(true);
		}

		bar.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.info_form_bg)));
		bar.setTitle(Html
				.fromHtml("<font color='#666666'>Contact Us</font>"));
	}
}
