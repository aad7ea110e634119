/*
 * When run, this step calls the shared base logic and then skips all remaining guide steps under
 * the backup step record key.
 */
package com.teltario.backuprestore.guide.step.backup;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.guide.step.GuideStepHandlerImpl;

public class StartBackup extends GuideStepHandlerImpl {

    public StartBackup(MainActivity2 activity) {
        super(activity);
    }

    @Override
    public void run() {
        super.run();
        skipAllGuide("com.teltario.backuprestore.guide.backup.step.record");
    }
}
