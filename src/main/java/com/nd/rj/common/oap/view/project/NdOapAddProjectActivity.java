/*
 * Hosts the add-project screen. It hides the pd view in the shared nd_oap_main layout, sets
 * show_title to true in the launching intent's extras, and passes them as arguments to a new
 * AddProjectFragment added to fragment_main.
 */
package com.nd.rj.common.oap.view.project;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;

import com.nd.rj.common.oap.R;
import com.nd.rj.common.oap.view.BaseOAPActivity;

public class NdOapAddProjectActivity extends BaseOAPActivity {

	Fragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to precede it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nd_oap_main);
		
		findViewById(R.id.pd).setVisibility(View.GONE);
		
		Bundle args = getIntent().getExtras();
		args.putBoolean("show_title", true);
		mFragment = new AddProjectFragment();
		mFragment.setArguments(args);
    	getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, mFragment).commit();
	}

}
