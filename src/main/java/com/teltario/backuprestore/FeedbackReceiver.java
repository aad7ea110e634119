/*
 * For each broadcast it receives, reads the topic id, forum id and primary colour from app
 * resources, wraps them in a UserVoice ConfigInterface, initialises the SDK and launches its
 * feedback UI.
 */
package com.teltario.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

public class FeedbackReceiver extends BroadcastReceiver{

    int topicId = 0;
    int forumId = 0;
    /**
     * Only a starting value: onReceive always overwrites it before the anonymous config reads the
     * fields.
     */
    int color = Color.argb(255, 255, 174, 201);  //pink
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        topicId = context.getResources().getInteger(R.integer.uservoice_topicId);
        forumId = context.getResources().getInteger(R.integer.uservoice_forumId);
        color = context.getResources().getColor(R.color.uservoice_color);
        ConfigInterface configInterface = new ConfigInterface() {
            
            @Override
            public int getTopicID() {
                return topicId;
            }
            
            @Override
            public int getForumID() {
                return forumId;
            }
            
            @Override
            public int getPrimaryColor() {
                return color;
            }
        };
        
        UserVoice.init(configInterface, context);
        UserVoice.launchUserVoice(context);
    }

}
