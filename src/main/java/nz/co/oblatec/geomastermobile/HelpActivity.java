/*
 * Help screen that shows an HTML introduction with tappable links above a set of topic buttons.
 * onClickHelp maps the tapped button to a topic string resource, and startInfoActivity opens
 * TopicActivity with that resource id in the ARG_TEXT_ID extra. A button with no mapping produces
 * a long toast instead.
 */
package nz.co.oblatec.geomastermobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class HelpActivity extends AppCompatActivity {

    /**
     * Extra key under which the chosen string resource id is passed to TopicActivity.
     */
    final static public String ARG_TEXT_ID = "text_id";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TextView tv = (TextView)findViewById(R.id.help_page_intro);
        if (tv != null) {
            // The movement method makes links in the rendered HTML respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(Html.fromHtml(getString(R.string.help_page_intro_html)));
        }

    }

    /**
     * Wired from the layout with the clicked view. The local id first holds the view id and is
     * then overwritten with the topic string resource id.
     */
    public void onClickHelp(View view)
    {
        int id = view.getId();

        switch (id) {
            case R.id.help_button1:
                id = R.string.topic_section1;
                break;
            case R.id.help_button2:
                id = R.string.topic_section2;
                break;
            case R.id.help_button3:
                id = R.string.topic_section3;
                break;
            case R.id.help_button4:
                id = R.string.topic_section4;
                break;
            case R.id.help_button5:
                id = R.string.topic_section5;
                break;
            case R.id.help_button6:
                id =  R.string.topic_section6;
                break;

            default:
                // -1 marks an unmapped view, so the toast branch below is taken.
                id = -1;

        }

        if (id >= 0) {
            startInfoActivity(id);
        } else {
            toast("Detailed Help for that topic is not available.", true);
    }
    }

    /**
     * A negative id shows a toast naming that id instead of starting TopicActivity.
     */
    public void startInfoActivity(int stringResourceId)
    {
        if (stringResourceId >= 0){
            // Create an Intent to start the Information Form activity
            Intent infoFormIntent = new Intent(this, TopicActivity.class);

            infoFormIntent.putExtra(ARG_TEXT_ID, stringResourceId);

            // Start the activity
            startActivity(infoFormIntent);
        }
        else
        {
            toast("No information is available for topic: " + stringResourceId, true);
        }
    }


    /**
     * longToast picks between LENGTH_LONG and LENGTH_SHORT. The application context is used, so
     * the toast does not depend on this activity's window.
     */
    public void toast(String msg, boolean longToast) {
        int duration = longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
        toast.show();
    }
}
