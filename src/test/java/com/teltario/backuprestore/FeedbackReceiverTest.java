/*
 * Sends the app's feedback broadcast and checks that it starts FeedbackActivity as a new task. It
 * then builds that activity from the captured intent and checks that its screen shows the forum
 * and topic ids held in the app's resources.
 */
package com.teltario.backuprestore;

import android.app.Application;
import android.content.Intent;

import com.teltario.device.Device;
import com.uservoice.uservoicesdk.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReceiverTest {
    @Test
    public void theFeedbackBroadcastOpensFeedback() {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("com.teltario.backuprestore.action.FEEDBACK").setPackage(app.getPackageName()));
        Phone.settle();

        // Phone.settle has already run the receiver, so the start it made is recorded here.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
        String shown = Phone.texts(feedback.getWindow().getDecorView());
        // The ids come from integer resources, so the text check follows any change to them.
        assertTrue(shown, shown.contains("Forum: " + app.getResources().getInteger(R.integer.uservoice_forumId)));
        assertTrue(shown, shown.contains("Topic: " + app.getResources().getInteger(R.integer.uservoice_topicId)));
    }
}
