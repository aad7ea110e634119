/*
 * Turns a step name into a new handler bound to the activity by exact string comparison. GuideFlow
 * calls it only for a step it has not cached yet and caches any non-null result. A new step needs
 * a branch here using the same name given to putGuideFlow and putGuideMode.
 */
package com.teltario.backuprestore.guide;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.guide.step.GuideStepHandler;
import com.teltario.backuprestore.guide.step.backup.ExplainStartBackupButton;
import com.teltario.backuprestore.guide.step.backup.InputtingPassword;
import com.teltario.backuprestore.guide.step.backup.SettingBackupFile;
import com.teltario.backuprestore.guide.step.backup.StartBackup;
import com.teltario.backuprestore.guide.step.highlight.PromoteQuickBackup;

/**
 * This class create the new step by name. You need to add new step here if you
 * want to define a new step.
 * 
 */
public class GuideUtils {

	static GuideStepHandler getStepHandlerInst(String step,
			MainActivity2 activity) {
		// An unmatched name returns null; GuideFlow then logs a warning and skips that step.
		GuideStepHandler obj = null;
		// equals is called on step, so a null name throws a NullPointerException.
		if (step
				.equals("com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton")) {
			obj = new ExplainStartBackupButton(activity);
		} else if (step
				.equals("com.teltario.backuprestore.guide.step.StepBackup_SettingBackupFile")) {
			obj = new SettingBackupFile(activity);
		} else if (step
				.equals("com.teltario.backuprestore.guide.step.StepBackup_InputtingPassword")) {
			obj = new InputtingPassword(activity);
		} else if (step
				.equals("com.teltario.backuprestore.guide.step.StepBackup_StartBackup")) {
			obj = new StartBackup(activity);
		} else if (step
				.equals("com.teltario.backuprestore.guide.stepStepHightlight_PromoteQuickBackup")) {
			obj = new PromoteQuickBackup(activity);
		}
		return obj;
	}

}
