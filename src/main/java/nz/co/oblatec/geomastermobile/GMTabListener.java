/*
 * Shows one fragment per action-bar tab. Selecting the tab replaces whatever is in
 * fragment_container with its fragment, and unselecting removes that fragment within the given
 * transaction.
 */
package nz.co.oblatec.geomastermobile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

public class GMTabListener implements ActionBar.TabListener {

    Fragment fragment;

    public GMTabListener(Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        fragmentTransaction.replace(R.id.fragment_container, fragment);
     }


    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        fragmentTransaction.remove(fragment);
    }

    /**
     * Reselecting leaves the fragment that is already shown in place.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }
}
