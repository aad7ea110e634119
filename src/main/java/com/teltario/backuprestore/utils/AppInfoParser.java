/*
 * Parses the app info XML document into one AppInfo, using SAX callbacks that share two fields.
 * startElement clears the text buffer mValue, characters appends to it, and endElement trims it
 * and stores it in the field chosen by the element name. Every element name must be a key of
 * mInfoMap, or parsing stops with a SAXException. Integer fields are parsed with Integer.valueOf,
 * and bad text also stops parsing. Results build up in the one mAppInfo, so each document needs a
 * fresh handler.
 */
package com.teltario.backuprestore.utils;

import android.util.Log;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppInfoParser extends DefaultHandler {
    private final String TAG = "AppInfoParser";

    /**
     * Maps each accepted element name to the code that endElement switches on. 106, the app_info
     * root, has no case of its own and goes to the default branch.
     */
    static HashMap<String, Integer> mInfoMap = new HashMap<String, Integer>();

    static {
        mInfoMap.put("app_info", 106);
        mInfoMap.put("data_size", 101);
        mInfoMap.put("apk_size", 102);
        mInfoMap.put("total_size", 103);
        mInfoMap.put("versionName", 104);
        mInfoMap.put("versionCode", 107);
        mInfoMap.put("app_name", 105);
        mInfoMap.put("apk_included", 108);
        mInfoMap.put("app_index", 109);
    }

    StringBuilder mValue = new StringBuilder();
    /**
     * The parsed result. Any element absent from the document leaves its field at the default set
     * in AppInfo.
     */
    AppInfo mAppInfo = new AppInfo();

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        Integer tag = 0;

        // clear buffer
        mValue.replace(0, mValue.length(), "");

        tag = mInfoMap.get(qName);

        // Each start tag is checked against mInfoMap, so an unexpected element aborts the parse
        // before its text is read.
        if (tag == null) {
            Log.e(TAG, "unknown start tag");
            throw new SAXException();
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may deliver one text node in several chunks. Tabs and newlines become spaces
        // and the whole text is trimmed in endElement, so "\n\t123\n" becomes "123".
        mValue.append(ch, start, length);

        // remove '\t' and '\n'
        String newSt = mValue.toString().replace('\t', ' ').replace('\n', ' ');
        mValue = new StringBuilder(newSt);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        Integer tag = 0;
        tag = mInfoMap.get(qName);

        if (tag == null) {
            Log.e(TAG, "unknown end tag");
            throw new SAXException();
        }

        // Trimming removes the spaces that characters made from tabs and newlines, as well as
        // ordinary padding around the value.
        mValue = new StringBuilder(mValue.toString().trim());

        try {
            // For example, <data_size> 2048 </data_size> arrives as " 2048 ", is trimmed to
            // "2048", and sets mDataSize to 2048.
            switch (tag) {
                case 101:
                    mAppInfo.mDataSize = Integer.valueOf(mValue.toString());
                    break;
                case 102:
                    mAppInfo.mApkSize = Integer.valueOf(mValue.toString());
                    break;
                case 103:
                    mAppInfo.mTotalSize = Integer.valueOf(mValue.toString());
                    break;
                case 104:
                    mAppInfo.mVersionName = mValue.toString();
                    break;
                case 105:
                    mAppInfo.mAppName = mValue.toString();
                    break;
                case 107:
                    mAppInfo.mVersionCode = Integer.valueOf(mValue.toString());
                    break;
                case 108:
                    mAppInfo.mIsApkIncluded = Integer.valueOf(mValue.toString());
                    break;
                case 109:
                    mAppInfo.mAppIndex = Integer.valueOf(mValue.toString());
                    break;
                // Only app_info reaches this branch. Whatever text follows its last child is
                // simply dropped.
                default:
                    super.endElement(uri, localName, qName);
                    break;
            }

        } catch (NumberFormatException numberEx) {
            // Any integer field whose text is not a whole number, such as "abc" or empty text,
            // ends up here, not only data_size.
            throw new SAXException("Data size should be integer number: " + numberEx.getMessage());
        }

    }

    /**
     * An inner class, so each instance belongs to a parser. The sizes and version code default to
     * -1 and the strings to null, which marks a missing element. mIsApkIncluded and mAppIndex
     * default to 0.
     */
    public class AppInfo {
        public int mDataSize = -1;
        public int mApkSize = -1;
        public int mTotalSize = -1;
        public int mVersionCode = -1;
        public String mVersionName = null;
        public String mAppName = null;
        public int mIsApkIncluded = 0;
        public int mAppIndex = 0;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("app name: ").append(mAppName).append("\n");
            sb.append("Data size: ").append(mDataSize).append("\n");
            sb.append("Apk size: ").append(mApkSize).append("\n");
            sb.append("Total size: ").append(mTotalSize).append("\n");
            sb.append("Version code: ").append(mVersionCode).append("\n");
            sb.append("Version name: ").append(mVersionName).append("\n");
            sb.append("Apk included: ").append(mIsApkIncluded).append("\n");
            sb.append("App index: ").append(mAppIndex);
            return sb.toString();
        }

    }
}
