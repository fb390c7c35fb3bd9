/*
 * Builds the launcher activity through its full start-up under Robolectric and checks its two
 * tabs, Alarms and Stop commands, against the view pager both ways: selecting a tab moves the
 * pager, and moving the pager selects the tab.
 */
package com.zalvavo.ringstop;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithBothTabsThatFollowThePager() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(2, tabs.getTabCount());
        assertEquals("Alarms", tabs.getTabAt(0).getText().toString());
        assertEquals("Stop commands", tabs.getTabAt(1).getText().toString());
        // The first fragment the manager holds is taken as the Alarms page, and its empty view is
        // expected to be visible on a fresh start.
        Fragment alarms = activity.getSupportFragmentManager().getFragments().get(0);
        assertEquals(View.VISIBLE, alarms.getView().findViewById(android.R.id.empty).getVisibility());

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
