/*
 * Shows the first tutorial slide by inflating its layout into the given container; attachToRoot is
 * false because the fragment manager adds the returned view to the container itself.
 */
package com.evsatix.TrdWapLauncher.classes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsatix.TrdWapLauncher.R;

/**
 * First screen slide page of the tutorial
 */
public class ScreenSlidePageOneFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_screen_slide_page1, container, false);
	}
}
