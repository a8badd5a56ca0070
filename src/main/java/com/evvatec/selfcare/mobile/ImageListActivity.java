/*
 * Activity that only shows the activity_level_three layout, with no other behaviour of its own.
 */
package com.evvatec.selfcare.mobile;

import android.app.Activity;
import android.os.Bundle;

public class ImageListActivity extends Activity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.activity_level_three);
	}

}
