/*
 * Drives the map screen's Help and About menu items under Robolectric. Because Robolectric only
 * records started activities, the help test follows each intent by hand. The map's menu starts
 * HelpActivity, each of its six buttons starts a TopicActivity, and each topic is built from the
 * intent its button sent. A TopicActivity built from an empty intent shows a fallback text. About
 * is read as a dialog, not as a screen.
 */
package nz.co.oblatec.geomastermobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help topics and the About box, from the map's menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    /**
     * This rule runs around each test, so every test gets its own copy of the sample data.
     */
    @Rule
    public SampleDataRule data = new SampleDataRule();

    @Test
    public void eachHelpTopicButtonOpensItsTopicText() {
        MainActivity map = MainActivityStartTest.start();
        shadowOf(map).clickMenuItem(R.id.action_help);
        // The help screen is built and set up from the intent the menu item recorded.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_page_intro)).getText().toString().startsWith("GeoMaster Mobile shows"));

        int[] buttons = {R.id.help_button1, R.id.help_button2, R.id.help_button3, R.id.help_button4, R.id.help_button5, R.id.help_button6};
        for (int id : buttons) {
            Button button = (Button) help.findViewById(id);
            button.performClick();
            Intent intent = shadowOf(help).getNextStartedActivity();
            TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
            // Each topic's text opens with the heading its button names.
            String text = ((TextView) topic.findViewById(R.id.topic_text)).getText().toString();
            // The button text is also the assertion message, so a failure shows the full topic
            // text.
            assertTrue(text, text.startsWith(button.getText().toString() + "\n"));
        }

        // An intent with no topic extra gives the fallback text. The trim lets surrounding
        // whitespace pass.
        TopicActivity none = Robolectric.buildActivity(TopicActivity.class, new Intent()).setup().get();
        assertEquals("No help is available for this topic.", ((TextView) none.findViewById(R.id.topic_text)).getText().toString().trim());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        MainActivity map = MainActivityStartTest.start();
        shadowOf(map).clickMenuItem(R.id.action_about);
        // The About item shows an AlertDialog instead of starting a screen, so it is taken as the
        // latest dialog.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About GeoMaster Mobile", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0\n\nField maps, stand records and notes for forestry crews.",
                ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
    }
}
