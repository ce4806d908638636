/*
 * Shows a two-page tutorial in a ViewPager, with two dot indicators below it. The texts on page
 * two come from config items stored by the splash downloads. Selecting a page refills the dots and
 * shows the redeem button only on page two. Back steps to the previous page and never closes the
 * tutorial. The activity finishes with RESULT_CANCELED from startApp or RESULT_OK from
 * startAppWithRedeem, and SplashActivity turns these into a plain launch or a promotion launch.
 */
package com.evsatix.TrdWapLauncher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evsatix.TrdWapLauncher.classes.ScreenSlidePageOneFragment;
import com.evsatix.TrdWapLauncher.classes.ScreenSlidePageTwoFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zed.toneroom.configuration.ConfigItem;
import zed.toneroom.configuration.ConfigurationHelper;

public class TutorialActivity extends FragmentActivity {

	
	private static final String TAG = "MAIN";
	
	/**
	 * getCount returns this value. getItem maps 0 to page one and any other index to page two.
	 */
	private int NUM_PAGES = 2;
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;

	private ImageView _btn1;
	private ImageView _btn2;
	
	private Button btnPg2;

	Context context;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		context = this;

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		
		// The JSON string resource is parsed for an "Items" array. Nothing later reads the parsed
		// result.
		tabsSetup(this.getApplicationContext().getResources().getString(R.string.JSON));
		
		// setUpView has to run before setTab, because the page listener uses the dot views that
		// initButton looks up.
		setUpView();
		
		setTab();
		
        
	}
	
	
	private void tabsSetup(String jsnDataSet){
		
		try {
			//parse new values
			JSONObject newObj = new JSONObject(jsnDataSet);
			
					
			JSONArray jsnDataArray = newObj.getJSONArray("Items");
			List<String>  items = new ArrayList<String>();
			
			if(jsnDataArray.length() > 0){
			    for (int i=0; i < jsnDataArray.length(); i++) {
			    }
			}
 
		} catch (Exception exe) {
			exe.getStackTrace();
		}
	}
	

	private void setUpView()
	{	
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(
				getSupportFragmentManager());
		
		mPager.setAdapter(mPagerAdapter);
		
		// The first dot is filled here because the page listener is registered after the adapter
		// is set and doesn't report the first page.
		initButton();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is tracked so that its release reaches onBackPressed; other keys are left unhandled
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
	    return false;
	}
	
	@Override
    public void onBackPressed() {
		// Back only moves to the previous page; on the first page it does nothing
		if(mPager.getCurrentItem()!=0){
			  mPager.setCurrentItem(mPager.getCurrentItem()-1);
		}
	}

	private void setTab()
	{	
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				
				try {
					// Both dots are reset to outlines first so that btnAction fills just the
					// selected one. For example, selecting page 1 leaves dot one outlined, fills
					// dot two and shows the button.
					_btn1.setImageDrawable(getResources().getDrawable(R.drawable.holo_circle));
					_btn2.setImageDrawable(getResources().getDrawable(R.drawable.holo_circle));
							
					//show button
					btnAction(i);
				} catch (Exception exe) {
					exe.printStackTrace();
				}

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}
	
	
	private void btnAction(int i){
		// The button of page two; the pager has built both pages by the time one is selected
		btnPg2 = (Button) findViewById(R.id.btnWelcomeRedeem);
		// Indices other than 0 and 1 change nothing beyond the dot reset done before this call.
		switch (i) {
		case 0:
			_btn1.setImageDrawable(getResources().getDrawable(R.drawable.fill_circle));
			
			btnPg2.setVisibility(View.GONE);
			
			break;

		case 1:
			_btn2.setImageDrawable(getResources().getDrawable(R.drawable.fill_circle));

			btnPg2.setVisibility(View.VISIBLE);
			
			break;
		}
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The pager calls this when it needs a page, and each call builds a new fragment.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new ScreenSlidePageOneFragment();

			default:{
				ScreenSlidePageTwoFragment pageTwo = new ScreenSlidePageTwoFragment();
				
				Bundle bundle = new Bundle();
				// Each text comes from getKeyValue, so a config item that is missing puts null
				// into the bundle.
				bundle.putString("line1", getKeyValue("resxFreeMonthPageTitle"));
				bundle.putString("line2", getKeyValue("resxFreeMonthPageSubTitle"));
				bundle.putString("line3", getKeyValue("resxFreeMonthPageBody"));
				bundle.putString("disclaimer", getKeyValue("resxWelcomePageDisclaimer"));
				bundle.putString("disclaimerTC", getKeyValue("resxWelcomePageDisclaimerTC"));
				bundle.putString("disclaimerPP", getKeyValue("resxWelcomePageDisclaimerPP"));
				bundle.putString("btnOKTxt", getKeyValue("resxFreeMonthPageRedemButtonText"));
				bundle.putString("btnCancelTxt", getKeyValue("resxFreeMonthPageCancelButtonText"));
				
				//set binder
				pageTwo.setArguments(bundle);
				
				return pageTwo;
			}
			}
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}
	
	private void initButton(){
		try {
			_btn1 = (ImageView) findViewById(R.id.btn1);
			_btn1.setImageDrawable(getResources().getDrawable(R.drawable.fill_circle));
			
			_btn2 = (ImageView) findViewById(R.id.btn2);
			
		} catch (Exception etx) {
			
			etx.getStackTrace();
		}
	}
	
	/**
	 * RESULT_CANCELED makes SplashActivity open MainActivity with no starting URL. SplashActivity
	 * reads only the result code, not these extras.
	 */
	public void startApp(View view){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",1);
		setResult(RESULT_CANCELED, returnIntent);
		this.finish();	
	}
	
	/**
	 * RESULT_OK makes SplashActivity open MainActivity on the free-trial validation URL.
	 */
	public void startAppWithRedeem(View view){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result",1);
		returnIntent.putExtra("redeem", 1);
		setResult(RESULT_OK, returnIntent);
		this.finish();	
	}

	/**
	 * Width and height are set in pixels, and the height comes before the width in the parameters.
	 */
	private void setButton(Button btn, String text, int h, int w){
		btn.setWidth(w);
		btn.setHeight(h);
		btn.setText(text);
	}
	
	/**
	 * Returns the stored value for the key. If the lookup throws, for example because the item is
	 * missing, it prints the exception and returns null.
	 */
	private String getKeyValue(String keyName){
		String keyVal = null;
		
		try {
			ConfigItem configItem = ConfigurationHelper.getInstance().getConfigItem(this,keyName);
			keyVal = configItem.getValue();
		} catch (Exception e) {
			e.printStackTrace();
			keyVal = null;
		}
		
		return keyVal;
	}
}
