/*
 * Displays one HTML-formatted string resource as help text, with its links made clickable through
 * LinkMovementMethod.
 */
package nz.co.oblatec.geomastermobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class TopicActivity extends Activity {

	int mTextResourceId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		Intent intent = getIntent();
		mTextResourceId = intent.getIntExtra("text_id", 0);
		// A missing "text_id" extra defaults to 0, and any id of 0 or below falls back to the
		// no-help message.
		if (mTextResourceId <= 0)
			mTextResourceId = nz.co.oblatec.geomastermobile.R.string.no_help_available;


		TextView topicText = (TextView) findViewById(R.id.topic_text);
		topicText.setMovementMethod(LinkMovementMethod.getInstance());
		topicText.setText(Html.fromHtml(getString(mTextResourceId)));
	}
}
