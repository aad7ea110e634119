package com.teltario.backuprestore.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.guide.step.GuideStepHandler;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manage all GUI Guides here. GuideFlow which means one of GUI-Guide that
 * contains some guide steps. Each guide event is mapped to a guide step, and
 * each guide step belongs to a guide mode whose record key keeps the progress.
 */
public abstract class GuideFlow {

	/**
	 * Whether the app guide is enabled.
	 */
	public static boolean USE_APP_GUIDE;

	private MainActivity2 mActivity;
	private SharedPreferences mPrefs;

	private Map<String, String> mGuideFlow;
	private Map<String, GuideStepHandler> mGuideStep;
	private Map<String, String> mGuideMode;
	private GuideStepHandler mLastStepHandler;

	public GuideFlow(MainActivity2 activity) {
		this.mActivity = activity;
		this.mPrefs = this.mActivity.getBaseContext().getSharedPreferences("com.teltario.backuprestore.guide",
				Context.MODE_PRIVATE);
		this.mLastStepHandler = null;
	}

	/**
	 * Must run before any putGuideFlow or putGuideMode call. If it never runs, mGuideFlow stays
	 * null and every public call only logs and returns.
	 */
	void initGuideFlow() {
		mGuideFlow = new HashMap<String, String>();
		mGuideStep = new HashMap<String, GuideStepHandler>();
		mGuideMode = new HashMap<String, String>();
	}

	void putGuideFlow(String event, String Key) {
		mGuideFlow.put(event, Key);
	}

	void putGuideMode(String step, String mode) {
		mGuideMode.put(step, mode);
	}

	// -------------------------------------------------------
	// SharedPreferences,
	// -------------------------------------------------------

	private String getRecordKey(String key) {
		return this.mPrefs.getString(key, null);
	}

	/**
	 * commit writes synchronously, so the progress is stored before the step handler runs.
	 */
	private void putRecordKey(String key, String value) {
		SharedPreferences.Editor prefsEdit = this.mPrefs.edit();
		prefsEdit.putString(key, value);
		prefsEdit.commit();
	}

	/** e.g. Skip this "Backup" part of all guide operations. @return true, if is skip the specify key */
	boolean isSkipAll(String key) {
		return ((getRecordKey(key) != null) && ( getRecordKey(key).equals("Skip All") ));
	}

	// -------------------------------------------------------
	// GUI Guide Interface Methods,
	// -------------------------------------------------------
	// check one step is done.
	private boolean isDoneStep(String key) {
		// Done state is a boolean stored under the step name itself, separate from the string
		// progress kept under the mode's record key.
		return this.mPrefs.getBoolean(key, false);
	}

	// Create Guide Step Object
	private GuideStepHandler newInstGuideStepHandler(String stepName) {
		return GuideUtils.getStepHandlerInst(stepName, this.mActivity);
	}

	// get one step object
	private GuideStepHandler getGuideStepInst(String step) {
		// reuse a cached step object or create a new one
		synchronized (this.mGuideStep) {
			GuideStepHandler instStepObj = this.mGuideStep.get(step);
			if (instStepObj == null) {
				instStepObj = newInstGuideStepHandler(step);
				if (instStepObj != null) {
					this.mGuideStep.put(step, instStepObj);
				} else {
					if (GeneralUtils.DEBUG) {
						Log.w("AppGuide_GuideFlow", "Instance a new GuideStepHandler error!");
					}
					instStepObj = null;
				}
			}
			return instStepObj;
		}
	}

	/**
	 * @param step key in this flow.
	 * @param method 1=>run, 2=>reset, 3=>done, 4=>dismiss
	 */
	private void callStepInterfaceMethodStep(String step, int method) {
		String recordKey = mGuideMode.get(step);
		// The guide switch and the mode's skip record gate all four operations; a skipped call
		// leaves mLastStepHandler unchanged.
		if (!isSkipAll(recordKey) && USE_APP_GUIDE) {
			GuideStepHandler instStepObj = null;
			try {
				switch (method) {
				case 1:
					if (GeneralUtils.DEBUG) {
						Log.i("AppGuide_GuideFlow", "Run Guide: " + step);
					}
					if (!isDoneStep(step)) {
						// Saves this step as the mode's latest progress before showing it.
						putRecordKey(recordKey, step);
						instStepObj = getGuideStepInst(step);
						if (instStepObj != null)
							instStepObj.run();
					} else {
						if (GeneralUtils.DEBUG) {
							Log.i("AppGuide_GuideFlow", "Don't run guide, " + step + " had done.");
						}
					}
					break;
				case 2:
					if (GeneralUtils.DEBUG) {
						Log.i("AppGuide_GuideFlow", "Reset Guide: " + step);
					}
					instStepObj = getGuideStepInst(step);
					if (instStepObj != null)
						instStepObj.reset();
					break;
				case 3:
					if (GeneralUtils.DEBUG) {
						Log.i("AppGuide_GuideFlow", "Done Guide: " + step);
					}
					// done and dismiss only reach handlers that were already created; on a step
					// that never ran they do nothing.
					instStepObj = this.mGuideStep.get(step);
					if (instStepObj != null)
						instStepObj.done();
					break;
				case 4:
					if (GeneralUtils.DEBUG) {
						Log.i("AppGuide_GuideFlow", "Dismiss Guide: " + step);
					}
					instStepObj = this.mGuideStep.get(step);
					if (instStepObj != null)
						instStepObj.dismiss();
					break;
				}
			} catch (NoSuchMethodError e) {
				if (GeneralUtils.DEBUG) {
					Log.i("AppGuide_GuideFlow", "Guide Step: " + step + " maybe have no this method.");
				}
				e.printStackTrace();
			} finally {
				// Also runs when nothing was handled, for example a step already done, which
				// leaves null here.
				this.mLastStepHandler = instStepObj;
			}
		} else {
			// if All Skip, do nothing
			if (GeneralUtils.DEBUG) {
				Log.i("AppGuide_GuideFlow", "Skip Guide: " + step);
			}
		}
	}

	/**
	 * @param event key in this flow.
	 * @param method 1=>run, 2=>reset, 3=>done, 4=>dismiss
	 */
	private void callStepInterfaceMethodEvent(String event, int method) {
		if (this.mGuideFlow != null) {
			String step = this.mGuideFlow.get(event);
			if (step != null) {
				callStepInterfaceMethodStep(step, method);
			} else {
				if (GeneralUtils.DEBUG) {
					Log.i("AppGuide_GuideFlow", "No Guide Step for this event: " + event);
				}
			}
		} else {
			if (GeneralUtils.DEBUG) {
				Log.i("AppGuide_GuideFlow", "The Guide had done, skip all guide calling.");
			}
		}
	}

	/**
	 * @param event key in this flow.
	 */
	public void callGuideOnEvent(String event) {
		this.callStepInterfaceMethodEvent(event, 1);
	}

	public void callDismissGuideOnEvent(String event) {
		this.callStepInterfaceMethodEvent(event, 4);
	}

	public void resetAllFlow() {
		if (!applyToAllFlowOp(2)) {
			if (GeneralUtils.DEBUG) {
				Log.i("AppGuide_GuideFlow", "The Guide had done, skip all RESET guide operations.");
			}
		}
	}

	public void dismissAllFlow() {
		if (!applyToAllFlowOp(4)) {
			if (GeneralUtils.DEBUG) {
				Log.i("AppGuide_GuideFlow", "The Guide had done, skip all DISMISS guide operations.");
			}
		}
	}

	/**
	 * for loop all flow steps.
	 * @param opMethod Dismiss, Reset From All Steps.
	 */
	private boolean applyToAllFlowOp(int opMethod) {
		// Returns false only when the flow was never initialized. A step mapped from several
		// events is visited once per event, so ExplainStartBackupButton is reset or dismissed four
		// times. HashMap order means the steps are visited in no fixed order.
		boolean forLoopRet = false;
		if (this.mGuideFlow != null) {
			Iterator<String> it = this.mGuideFlow.values().iterator();
			while (it.hasNext()) {
				callStepInterfaceMethodStep(it.next(), opMethod);
			}
			forLoopRet = true;
		}
		return forLoopRet;
	}

}
