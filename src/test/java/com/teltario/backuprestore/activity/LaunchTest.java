package com.teltario.backuprestore.activity;

import android.widget.ExpandableListView;

import com.teltario.backuprestore.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchAcceptsEulaAndShowsBackupList() {
        MainActivity2 main = Phone.launchToMain();
        ExpandableListView list = main.findViewById(android.R.id.list);
        assertNotNull(list);
        System.out.println(Phone.texts(main.getWindow().getDecorView()));
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
    }
}
