package com.evsatix.TrdWapLauncher.classes;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evsatix.TrdWapLauncher.R;

import java.nio.charset.Charset;

/**
 * Second screen slide page, filled from the fragment arguments
 */
public class ScreenSlidePageTwoFragment extends Fragment 
{	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them. All
	 * content comes through getArguments().
	 */
	public ScreenSlidePageTwoFragment()
	{
		
	}
	  @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	  {
         // Inflate the layout
          ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page2, container,false);
          // Arguments must be set before the fragment is shown. Keys are case-sensitive: the link
          // key is "btnOkLink" while the text key is "btnOKTxt". A text that is missing or null
          // (not stored yet) is shown empty.
          Bundle args = getArguments();
          
          
          String txtLine1 = args.getString("line1", "");
          String txtLine2 = args.getString("line2", "");
          String txtLine3 = args.getString("line3", "");
          
          String txtDisclaimer = args.getString("disclaimer", "");
          String txtDisclaimerTC = args.getString("disclaimerTC");
          String txtDisclaimerPP = args.getString("disclaimerPP");
       
          String btnOKTxt = args.getString("btnOKTxt");
          String btnOKLink =  args.getString("btnOkLink");
          String btnCancelTxt =  args.getString("btnCancelTxt");
          
          
          
          Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/uscc_black.otf");
		  Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/uscc_light.otf");
	
		  TextView txtLine1Tmp = (TextView) rootView.findViewById(R.id.txtPg2Line1);
          // Line texts are read as HTML, so tags in the arguments render as formatting.
          txtLine1Tmp.setText(Html.fromHtml(txtLine1));
          txtLine1Tmp.setTypeface(font2);
		  
		  TextView txtLine2Tmp = (TextView) rootView.findViewById(R.id.txtPg2Line2);
          txtLine2Tmp.setText(Html.fromHtml(txtLine2));
          txtLine2Tmp.setTypeface(font);
          
          TextView txtLine3Tmp = (TextView) rootView.findViewById(R.id.txtPg2Body);
          txtLine3Tmp.setText(Html.fromHtml(txtLine3));
          txtLine3Tmp.setTypeface(font2);
          
          WebView txtDisclaimerTmp = (WebView) rootView.findViewById(R.id.txtDisclaimer);
  
          // Transparent, so the page background shows behind the disclaimer.
          txtDisclaimerTmp.setBackgroundColor(Color.TRANSPARENT);
          
          // Wraps the disclaimer in white, centered, x-small text, with links also white so they
          // stay readable on the transparent view.
          txtDisclaimer = "<style type=\"text/css\">body {color: #ffffff; font-size: x-small; text-align:center;}a { color:#ffffff;}</style><body>" + txtDisclaimer +  "</body>";
          
          // Passed as base64, so the '#' of the style doesn't end the data; the charset in the MIME
          // type lets non-ASCII disclaimer text display correctly.
          txtDisclaimerTmp.loadData(Base64.encodeToString(txtDisclaimer.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP),  "text/html; charset=utf-8", "base64");
          
          Button btnOKTmp = (Button) rootView.findViewById(R.id.btnWelcomeRedeem);
          btnOKTmp.setText(btnOKTxt);
          
          // Only the labels are set here, and this fragment attaches no click handlers.
          TextView btnCancelTmp = (TextView) rootView.findViewById(R.id.btnWelcomeNoThx);
          btnCancelTmp.setText(btnCancelTxt);
        
          return rootView;
      }  
}
