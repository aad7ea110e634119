/*
 * Fills the guide maps that GuideFlow dispatches on. One map says which UI event runs which step;
 * the other says under which record key each step's progress is kept. The constructor builds the
 * maps only when the guide is enabled and at least one of the backup or highlight records is not
 * "Skip All". Otherwise the maps stay null, and GuideFlow logs every event and bulk call as
 * already done.
 */
package com.teltario.backuprestore.guide;

import android.util.Log;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.utils.GeneralUtils;

/**
 * This is the REAL Guide Step Controller. Create Backup Flow and Highlight
 * Flow here.
 */
public class GuideFlowImpl extends GuideFlow {

	public GuideFlowImpl(MainActivity2 activity) {
		super(activity);

		// Example: backup record is "Skip All" and highlight is not, so the maps are built, but
		// the backup entries are left out at the check below.
		if (USE_APP_GUIDE &&
				(!isSkipAll("com.teltario.backuprestore.guide.backup.step.record")
				|| !isSkipAll("com.teltario.backuprestore.guide.highlight.record")) ) {
			initGuideFlow();
		} else {
			if (GeneralUtils.DEBUG) {
				Log.i("AppGuide_GuideFlow", "Skip All Guide. GuideFlow don't init.");
			}
		}
	}

	@Override
	void initGuideFlow() {
		// The parent creates the empty maps; without this call every put below would throw a
		// NullPointerException.
		super.initGuideFlow();	// MANDATORY

		// Four events share the ExplainStartBackupButton step, so it runs from whichever happens
		// first, while its done flag in preferences is unset.
		if (!isSkipAll("com.teltario.backuprestore.guide.backup.step.record")) {
			putGuideFlow("Backup_fragment_listitem_onclick", "com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
			putGuideFlow("Backup_set_select_all", "com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
			putGuideFlow("Backup_de_select_all", "com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
			putGuideFlow("Backup_cancel_done_selected_app_record", "com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
			putGuideFlow("Backup_show_setting_file_dialog", "com.teltario.backuprestore.guide.step.StepBackup_SettingBackupFile");
			putGuideFlow("Backup_show_input_password_dialog", "com.teltario.backuprestore.guide.step.StepBackup_InputtingPassword");
			putGuideFlow("Backup_start_backup_task", "com.teltario.backuprestore.guide.step.StepBackup_StartBackup");

			// Every step needs a mode entry. The step dispatch reads this record key to check
			// "Skip All" and to store the step that ran last.
			putGuideMode("com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton",
					"com.teltario.backuprestore.guide.backup.step.record");
			putGuideMode("com.teltario.backuprestore.guide.step.StepBackup_SettingBackupFile",
					"com.teltario.backuprestore.guide.backup.step.record");
			putGuideMode("com.teltario.backuprestore.guide.step.StepBackup_InputtingPassword",
					"com.teltario.backuprestore.guide.backup.step.record");
			putGuideMode("com.teltario.backuprestore.guide.step.StepBackup_StartBackup",
					"com.teltario.backuprestore.guide.backup.step.record");
		}

		// The constant always selects case 2, so the highlight flow is registered even when its
		// record is "Skip All"; that skip is applied later, per call, in GuideFlow.
		switch (2) {
		case 2:
			// highlight flow
			putGuideFlow("Highlight_backup_by_version", "com.teltario.backuprestore.guide.stepStepHightlight_PromoteQuickBackup");
			
			putGuideMode("com.teltario.backuprestore.guide.stepStepHightlight_PromoteQuickBackup",
					"com.teltario.backuprestore.guide.highlight.record");
			break;
		}
	}

}
