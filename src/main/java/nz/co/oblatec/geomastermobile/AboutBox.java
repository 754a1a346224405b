/*
 * Builds and shows a modal About dialog: a version line from the package manager plus the about
 * string, shown in an inflated layout or a plain TextView fallback, with email addresses turned
 * into links and the OK button restyled once the dialog is shown.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutBox {
	/**
	 * Looks up the installed package's version name through the application context; if the
	 * package manager cannot find this package, the result stays "Unknown".
	 */
	static String VersionName(Context context) {
		String vers = "Unknown";
		try {
			Context app = context.getApplicationContext();
			PackageManager pkm = app.getPackageManager();
			PackageInfo info = pkm.getPackageInfo(context.getPackageName(), 0);
			vers = info.versionName;
			
		} catch (NameNotFoundException nnf) {
			// fall back to "Unknown"
		}
		return vers;
	}

	public static void Show(Activity activity) {
		String aboutString = "Version " + VersionName(activity) + "\n\n"
				+ activity.getString(R.string.about);
		
		SpannableString ss = new SpannableString(aboutString);
		
		View vw;
		TextView tv;
		try {

			LayoutInflater mInflater = activity.getLayoutInflater();
			vw = mInflater.inflate(R.layout.about_box, (ViewGroup) activity
					.findViewById(R.id.aboutView));

			tv = (TextView) vw.findViewById(R.id.aboutText);
			tv.setGravity(Gravity.CENTER);
		} catch (InflateException ex) {
			// If the layout cannot be inflated, a bare TextView becomes both the dialog's content
			// view and the text target, so the code below works either way.
			tv = new TextView(activity);
			vw = tv;

		}

		
		tv.setText(ss);
		Linkify.addLinks(tv,Linkify.EMAIL_ADDRESSES);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);

		AlertDialog dialog = builder
		.setTitle("About " + activity.getString(R.string.app_name))
		.setCancelable(true)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("OK", null)
		.setView(vw).create();
		
		
		// The button is looked up only after show(), once the dialog has built its button views;
		// the cast below needs that button to sit in a LinearLayout, and each margin grows by 20
		// pixels.
		dialog.show();
		Button btn = (Button)dialog.findViewById(android.R.id.button1);
		btn.setBackgroundResource(R.drawable.black_button);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
		layoutParams.bottomMargin += 20;
		layoutParams.leftMargin += 20;
		layoutParams.rightMargin += 20;
		btn.setLayoutParams(layoutParams);
 	}
}
