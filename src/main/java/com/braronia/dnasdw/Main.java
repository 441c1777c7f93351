/*
 * Shows a full-screen MainView without a title bar; when the splash images have all been shown,
 * startActivity launches another package's Main activity by its explicit component name and closes
 * this one.
 */
package com.braronia.dnasdw;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class Main extends Activity {
	MainView mView;
	
	 @Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);        
	        mView = new MainView(this);
	        setContentView(mView);
	    }
	 public void startActivity(){
		 Intent intent = new Intent();
		 intent.setComponent(new ComponentName("net.pelratra.android.onsen_jamod","net.pelratra.android.onsen_jamod.Main"));
		 startActivity(intent);
		 finish();
	 }
}
