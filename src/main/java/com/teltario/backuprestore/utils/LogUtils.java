/*
 * Each method builds one message from its arguments and hands it with the caller's tag to showLog,
 * which alone decides whether Log.d is called. The message string is built before that check, so a
 * release build still pays for the concatenation even though nothing is written. Callers pass
 * their own tag, so the lines of one activity or fragment can be filtered together.
 */
package com.teltario.backuprestore.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

/**
 * Trace logger for lifecycle callbacks. Every method logs only when GeneralUtils.DEBUG is set.
 */
public class LogUtils {

    /**
     * The only gate for every method below: with GeneralUtils.DEBUG false this returns without
     * writing, whatever tag or message it is given.
     */
    public static void showLog(String tag, String msg) {
        if (GeneralUtils.DEBUG)
            Log.d(tag, msg);
    }

    public static void onAttach(String tag, Activity activity) {
        showLog(tag, "onAttach " + activity);
    }

    public static void onAttachFragment(String tag, Fragment fragment) {
        showLog(tag, "onAttachFragment " + fragment);
    }

    public static void onCreate(String tag, Bundle savedInstanceState) {
        // A null bundle prints as "null", which marks a first creation rather than one restored
        // from saved state.
        showLog(tag, "onCreate savedInstanceState=" + savedInstanceState);
    }

    public static void onCreateView(String tag, Bundle savedInstanceState) {
        showLog(tag, "onCreateView savedInstanceState=" + savedInstanceState);
    }

    public static void onActivityCreated(String tag, Bundle savedInstanceState) {
        showLog(tag, "onActivityCreated savedInstanceState=" + savedInstanceState);
    }

    public static void onNewIntent(String tag, Intent intent) {
        showLog(tag, "onNewIntent " + intent);
    }

    public static void onStart(String tag) {
        showLog(tag, "onStart");
    }

    public static void onResume(String tag) {
        showLog(tag, "onResume");
    }

    public static void onSaveInstanceState(String tag) {
        showLog(tag, "onSaveInstanceState");
    }

    public static void onPause(String tag) {
        showLog(tag, "onPause");
    }

    public static void onStop(String tag) {
        showLog(tag, "onStop");
    }

    public static void onDestroyView(String tag) {
        showLog(tag, "onDestroyView");
    }

    public static void onDestroy(String tag) {
        showLog(tag, "onDestroy");
    }

    public static void onDetach(String tag) {
        showLog(tag, "onDetach");
    }

    public static void onRetainNonConfigurationInstance(String tag) {
        showLog(tag, "onRetainNonConfigurationInstance");
    }

    public static void onActivityResult(String tag, int requestCode, int resultCode, Intent data) {
        // resultCode is printed as a raw int, so RESULT_OK shows as -1 and RESULT_CANCELED as 0.
        showLog(tag, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode
                + " data=" + data);
    }

    public static void onCreateOptionsMenu(String tag) {
        showLog(tag, "onCreateOptionsMenu");
    }

    // The name is spelt as the callers spell it.
    public static void onPrepareOptonsMenu(String tag) {
        // The logged text uses the framework spelling, so a search for onPrepareOptionsMenu finds
        // these lines.
        showLog(tag, "onPrepareOptionsMenu");
    }

    public static void onOptionsItemSelected(String tag, MenuItem item) {
        showLog(tag, "onOptionsItemSelected " + item);
    }

    public static void onClick(String tag, String msg) {
        showLog(tag, "onClick " + msg);
    }

    public static void onCreateLoader(String tag, int id, Bundle args) {
        showLog(tag, "onCreateLoader id=" + id + " args=" + args);
    }

    public static void onLoadFinished(String tag, Loader<?> loader, List<?> data) {
        // loader must not be null, since its id is read; a null data list logs count=0, the same
        // as an empty one.
        showLog(tag, "onLoadFinished id=" + loader.getId() + " count="
                + (data == null ? 0 : data.size()));
    }

    public static void onLoaderReset(String tag, Loader<?> loader) {
        // loader must not be null here either.
        showLog(tag, "onLoaderReset id=" + loader.getId());
    }
}
