// Stand-in for the UserVoice SDK (com.uservoice.uservoicesdk.UserVoice), which no registry
// serves. init keeps the configuration; launchUserVoice opens FeedbackActivity, a plain feedback
// screen that shows the configured forum and topic. Nothing is sent anywhere.
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UserVoice {
    private static ConfigInterface sConfig;

    public static void init(ConfigInterface config, Context context) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra(FeedbackActivity.EXTRA_FORUM_ID, sConfig.getForumID());
        intent.putExtra(FeedbackActivity.EXTRA_TOPIC_ID, sConfig.getTopicID());
        intent.putExtra(FeedbackActivity.EXTRA_PRIMARY_COLOR, sConfig.getPrimaryColor());
        // A receiver's context is no Activity, so the screen needs a task of its own there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
