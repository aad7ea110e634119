// Stand-in for the UserVoice SDK's feedback portal screen, which no registry serves. It shows the
// forum and topic that UserVoice.launchUserVoice was configured with, under a bar in the
// configured primary colour. Nothing is sent anywhere.
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FeedbackActivity extends Activity {
    static final String EXTRA_FORUM_ID = "com.uservoice.uservoicesdk.FORUM_ID";
    static final String EXTRA_TOPIC_ID = "com.uservoice.uservoicesdk.TOPIC_ID";
    static final String EXTRA_PRIMARY_COLOR = "com.uservoice.uservoicesdk.PRIMARY_COLOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int forumId = getIntent().getIntExtra(EXTRA_FORUM_ID, 0);
        int topicId = getIntent().getIntExtra(EXTRA_TOPIC_ID, 0);
        int color = getIntent().getIntExtra(EXTRA_PRIMARY_COLOR, Color.LTGRAY);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText("Feedback");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTextColor(Color.BLACK);
        title.setBackgroundColor(color);
        title.setPadding(padding, padding, padding, padding);
        layout.addView(title);

        TextView forum = new TextView(this);
        forum.setText("Forum: " + forumId);
        forum.setPadding(padding, padding, padding, 0);
        layout.addView(forum);

        TextView topic = new TextView(this);
        topic.setText("Topic: " + topicId);
        topic.setPadding(padding, padding, padding, padding);
        layout.addView(topic);

        setContentView(layout);
    }
}
