// Stand-in for the UserVoice SDK's configuration (com.uservoice.uservoicesdk.ConfigInterface),
// which no registry serves: the forum, topic and colour that the feedback screen uses.
package com.uservoice.uservoicesdk;

public interface ConfigInterface {
    int getTopicID();

    int getForumID();

    int getPrimaryColor();
}
