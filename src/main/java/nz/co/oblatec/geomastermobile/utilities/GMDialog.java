package nz.co.oblatec.geomastermobile.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import nz.co.oblatec.geomastermobile.R;

public class GMDialog {

    /**
     * Shows and dialog box
     * @param currentActivity Current activity reference so we can show the dialog box
     * @param title Title of the dialog box
     * @param messagesToDisplay List of messages that will be displayed in the dialog box
     * @param closeActivityWhenOK Flag if we want to close the activity (true = close the activity otherwise false)
     */
    public static void ShowDialog(Activity currentActivity, String title,
                                  List<String> messagesToDisplay, boolean closeActivityWhenOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

        // Get the layout inflater
        LayoutInflater inflater = currentActivity.getLayoutInflater();

        // The parent is null because the view is given to the dialog through setView rather than
        // attached here.
        View dialogView = inflater.inflate(R.layout.dialog_error, null);
        ListView lv=(ListView)dialogView.findViewById(R.id.messages_lv);
        // If the layout has no messages_lv, the dialog shows without the message list.
        if (lv != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    currentActivity, android.R.layout.simple_list_item_1, messagesToDisplay);
            lv.setAdapter(adapter);
        }
        // Ok is set as the negative button. The activity is finished only when that button is
        // pressed and closeActivityWhenOK is true; other ways of dismissing the dialog do not
        // finish it.
        DialogClickListener mOKBtnClickListener = new DialogClickListener(currentActivity,
                closeActivityWhenOK);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)
                .setTitle(title)
                // Add action buttons
                .setNegativeButton("Ok", mOKBtnClickListener);
        builder.create().show();
    }

    /**
     * Holds the activity to finish and whether to finish it when the button is clicked.
     */
    public static class DialogClickListener implements DialogInterface.OnClickListener {
        public final Activity parentActivity;
        public final boolean closeActivityOnClick;

        public DialogClickListener(Activity activity, boolean closeActivity) {
            this.parentActivity = activity;
            closeActivityOnClick = closeActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Close our activity if needed
            if(closeActivityOnClick) {
                parentActivity.finish();
            }
        }
    }
}
