/*
 * Dialog with a transparent window background and no title, which neither Back nor a touch outside
 * can dismiss.
 */
package com.evsatix.TrdWapLauncher.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

public class CustomFancyDialog extends Dialog {

	public CustomFancyDialog(Context context) {
		 super(context);
		 this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 // Window features must be requested before content is added, so this stays in the
		 // constructor.
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 this.setCancelable(false);
		 this.setCanceledOnTouchOutside(false);
	}

	
};
