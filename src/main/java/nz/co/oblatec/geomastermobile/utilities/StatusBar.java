/*
 * Controls a status bar layout with a button and two text views, toggling their visibility and
 * text through weak references captured once in the constructor. The button and the left text view
 * take turns: showing one hides the other. The layout must still be referenced elsewhere, since a
 * cleared reference makes get() return null and the calls throw.
 */
package nz.co.oblatec.geomastermobile.utilities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import nz.co.oblatec.geomastermobile.R;

public class StatusBar {

    /**
     * Weak references do not keep the views, or the activity that holds them, alive.
     */
    private WeakReference<LinearLayout> mStatusBar;
    private WeakReference<Button> mStatusButton;
    private WeakReference<TextView> mLeftTextView, mRightTextView;

    public StatusBar(LinearLayout statusBar) {

        mStatusBar = new WeakReference<LinearLayout>(statusBar);

        Button StatusButton = (Button)statusBar.findViewById(R.id.StatusButton);
        mStatusButton = new WeakReference<Button>(StatusButton);

        TextView LeftTextView = (TextView)statusBar.findViewById(R.id.StatusTextView);
        mLeftTextView = new WeakReference<TextView>(LeftTextView);

        TextView RightTextView = (TextView)statusBar.findViewById(R.id.GPSLocationTextView);
        mRightTextView = new WeakReference<TextView>(RightTextView);
    }

    /**
     * Clears both texts and hides the button before hiding the bar, so a later showstatusBar
     * starts blank with the left text visible.
     */
    public void hideStatusBar(){
        LinearLayout l = mStatusBar.get();
        setLeftText("");
        setRightText("");
        hideStatusButton();
        l.setVisibility(View.GONE);
    }

    public void showstatusBar(){
        LinearLayout l = mStatusBar.get();
        l.setVisibility(View.VISIBLE);
    }

    /**
     * The button takes the left text's place.
     */
    public void showStatusButton(){
        mStatusButton.get().setVisibility(View.VISIBLE);
        mLeftTextView.get().setVisibility(View.GONE);
    }

    public void hideStatusButton(){
        mStatusButton.get().setVisibility(View.GONE);
        mLeftTextView.get().setVisibility(View.VISIBLE);
    }

    public void setButtonText(String Text){
        mStatusButton.get().setText(Text);
    }

    public void setLeftText(String Text){
        mLeftTextView.get().setText(Text);
    }

    public void setRightText(String Text){
        mRightTextView.get().setText(Text);
    }

}
