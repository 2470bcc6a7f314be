/*
 * Extends the reader SDK's popup container so reader actions are forwarded to Flutter as events
 * through ReaderPluginLauncher, while the SDK still handles each action itself. Page-related
 * actions build a payload in onPageChanged, which also checks metering, either by a local page cap
 * that closes the reader or by a remote access check. When the reader closes, onDestroy reports
 * whether metering ended the session. Text-to-speech actions are posted to the UI thread and sent
 * with their own small payloads, and section names come from matching a page number against the
 * edition's section start pages.
 */
package com.sollario.feedapp.activities;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.reader_sdk.activity.popups.PSPopupContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlutterPopupsReaderContainerActivity extends PSPopupContainerActivity {

    private Object thisArticle;

    /**
     * Null actions and actions without parameters send nothing. Every action, including those
     * whose forwarding throws, is still passed to super.handleAction, and its result is returned.
     */
    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            try {
                Action.ActionName mName = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                HashMap<String, String> mJsonResponse = new HashMap<>();

                if (params != null) {
                    switch (mName) {
                        // Bookmark add and remove both send "savePopover" with the page payload,
                        // and bookmarkState is the string "true" or "false" to tell Flutter which
                        // one happened.
                        case ADD_BOOKMARK:
                            mJsonResponse.putAll(onPageChanged(params));
                            mJsonResponse.put("navigationName", "savePopover");
                            mJsonResponse.put("bookmarkState", "true");

                            ReaderPluginLauncher.sendEvent("savePopover", mJsonResponse);

                            break;
                        case REMOVE_BOOKMARK:
                            mJsonResponse.putAll(onPageChanged(params));
                            mJsonResponse.put("navigationName", "savePopover");
                            mJsonResponse.put("bookmarkState", "false");

                            ReaderPluginLauncher.sendEvent("savePopover", mJsonResponse);

                            break;
                        case SHARE_PAGE:
                            onActionClicked("sharePopover", params);
                            break;
                        case PRINT_PAGE:
                            onActionClicked("printPopover", params);
                            break;
                        // Edition load and page change share one branch and send the same page
                        // payload, and building that payload is also where metering is checked.
                        case EDITION_LOADED:
                        case PAGE_CHANGED:
                            ReaderPluginLauncher.sendEvent("editionArticlePageChanged", onPageChanged(params));
                            break;
                        // TTS events run later on the UI thread. If the TTS_DATA parameter is not
                        // a TTSData, nothing is sent; otherwise the object is serialised with Gson
                        // and sent as a JSON string under "ttsData".
                        case TTS_SAVED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = params.get(Action.ActionParam.TTS_DATA);
                                if (obj instanceof TTSData) {
                                    TTSData mTTSData = (TTSData) obj;
                                    String jsonTTSData = new Gson().toJson(mTTSData);
                                    HashMap<String, String> mHashmapResponse = new HashMap<>();
                                    mHashmapResponse.put("ttsData", jsonTTSData);
                                    ReaderPluginLauncher.sendEvent("saveTTS", mHashmapResponse);
                                }
                            });
                            break;
                        case TTS_REMOVED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = params.get(Action.ActionParam.TTS_DATA);
                                if (obj instanceof TTSData) {
                                    TTSData mTTSData = (TTSData) obj;
                                    String jsonTTSData = new Gson().toJson(mTTSData);
                                    HashMap<String, String> mHashmapResponse = new HashMap<>();
                                    mHashmapResponse.put("ttsData", jsonTTSData);
                                    ReaderPluginLauncher.sendEvent("removeTTS", mHashmapResponse);
                                }
                            });
                            break;
                        // Only View.VISIBLE maps to true, so INVISIBLE and GONE both report
                        // isVisible false; a non-Integer parameter sends nothing.
                        case TTS_TOGGLE_VISIBILITY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = action.getParam(Action.ActionParam.VISIBILITY);
                                if (obj instanceof Integer) {
                                    int mVisibility = (Integer) obj;
                                    boolean visibility = mVisibility == View.VISIBLE;
                                    HashMap<String, Boolean> map = new HashMap<>();
                                    map.put("isVisible", visibility);

                                    ReaderPluginLauncher.sendEvent("toggleTTSDialog", map);

                                }
                            });
                            break;
                        // Each remaining TTS event reads a single typed parameter from the action
                        // and sends it under one key, but only when the type matches.
                        case TTS_PLAY_COMPLETES:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = action.getParam(Action.ActionParam.FLAG);
                                if (obj instanceof Boolean) {
                                    boolean flag = (Boolean) obj;
                                    HashMap<String, Boolean> map = new HashMap<>();
                                    map.put("isCompleted", flag);

                                    ReaderPluginLauncher.sendEvent("ttsPlayCompleted", map);
                                }
                            });
                            break;
                        case TTS_SEEKBAR_CHANGED:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = action.getParam(Action.ActionParam.TTS_SEEK_VALUE);
                                if (obj instanceof Integer) {
                                    int seekValue = (Integer) obj;
                                    HashMap<String, Integer> map = new HashMap<>();
                                    map.put("seekBarIndex", seekValue);

                                    ReaderPluginLauncher.sendEvent("ttsReaderSeekBarChanged", map);
                                }

                            });
                            break;
                        case TTS_TOGGLE_PLAY:
                            PSThreadManager.getInstance().submitOnUiThread(() -> {
                                Object obj = action.getParam(Action.ActionParam.FLAG);
                                if (obj instanceof Boolean) {
                                    boolean isPlaying = (Boolean) obj;
                                    HashMap<String, Boolean> map = new HashMap<>();
                                    map.put("isPlaying", isPlaying);

                                    ReaderPluginLauncher.sendEvent("ttsTogglePlay", map);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return super.handleAction(action);
    }

    /**
     * Before the activity is torn down, Flutter is told through "closeReader" that the reader
     * closed, with the edition GUID and whether a metering limit ended the session. The shared
     * hasExceded flag is reset so the next reader session starts clear.
     */
    @Override
    public void onDestroy() {
        try {
            HashMap<String, Object> mJsonResponse = new HashMap<>();
            if (UserMetering.hasExceded) {
                mJsonResponse.put("isMetering", true);
                UserMetering.hasExceded = false;
            } else {
                mJsonResponse.put("isMetering", false);
            }
            mJsonResponse.put("editionguid", mCurrentEdition.getEditionGuid());
            ReaderPluginLauncher.channel.invokeMethod("closeReader", mJsonResponse);

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        super.onDestroy();
    }

    /**
     * Sends the page payload plus navigationName under an event of the same name, as used for
     * share and print.
     */
    void onActionClicked(String navigationName, HashMap<Action.ActionParam, Object> params) {
        try {
            HashMap<String, String> mJsonResponse = new HashMap<>();
            mJsonResponse.putAll(onPageChanged(params));
            mJsonResponse.put("navigationName", navigationName);

            ReaderPluginLauncher.sendEvent(navigationName, mJsonResponse);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the string payload describing the page named by PAGE_NUM, which is 1-based, so page 3
     * reads article index 2. The map stays empty if the page number is not an Integer, the reader
     * fragment is missing or it has no page groups. Any exception, such as an out-of-range page
     * number, returns null.
     */
    HashMap<String, String> onPageChanged(HashMap<Action.ActionParam, Object> params) {
        try {
            Object obj = params.get(Action.ActionParam.PAGE_NUM);
            HashMap<String, String> mJsonResponse = new HashMap<>();
            List<ReaderPage> mMasterEditionPages = (List<ReaderPage>) mCurrentEdition.getArticles();

            if (obj instanceof Integer && mReaderFragment != null) {
                int pageNumber = (Integer) obj;
                String pPageString = "";
                if (mReaderFragment.getPageGroups() != null) {
                    ReaderPage readerPage = mMasterEditionPages.get(pageNumber - 1);
                    // The article's parent page is turned into a page-group index, and that index
                    // into the printed page label used for pagesViewed.
                    int pageNumInt = mReaderFragment.getPageGroups().getIndexForPnum(readerPage.getParentPage());
                    pPageString = mReaderFragment.getPageNumberString(pageNumInt);

                    mJsonResponse.put("editionDate", mCurrentEdition.getName());
                    mJsonResponse.put("pageNumber", "" + pageNumber);
                    mJsonResponse.put("totalPageCount", "" + mMasterEditionPages.size());
                    // The section lookup is given the group index plus one, so index 4 looks up
                    // page 5.
                    mJsonResponse.put("pageSection", getSectionByPageNumber((pageNumInt + 1)));
                    mJsonResponse.put("editionguid", mCurrentEdition.getEditionGuid());
                    mJsonResponse.put("headline", readerPage.getName());
                    mJsonResponse.put("url", readerPage.getUrl());

                    JSONObject _mJsonPageView = new JSONObject();
                    try {
                        _mJsonPageView.put("editionguid", mCurrentEdition.getEditionGuid());

                        // A spread label joins page numbers with "&": "4 & 5" loses its spaces,
                        // splits into 4 and 5, and both go into pagesViewed. A single label such
                        // as "7" adds one entry, and an empty label leaves pagesViewed out.
                        if (!TextUtils.isEmpty(pPageString)) {
                            JSONArray mArray = new JSONArray();
                            if (pPageString.contains("&")) {
                                String[] spreadPages = pPageString.replace(" ", "").split("&");
                                for (String page : spreadPages) {
                                    mArray.put(Integer.parseInt(page));
                                }

                            } else {
                                mArray.put(Integer.parseInt(pPageString));
                            }

                            _mJsonPageView.put("pagesViewed", mArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("MyActivity", String.valueOf(UserMetering.hasMetering));
                    Log.d("MyActivity", String.valueOf(MeteringSingleton.getInstance().getMapLength()));

                    // A nonzero local cap takes priority over the remote check, and both are
                    // skipped when meteringEnabled is set. Passing the cap marks hasExceded and
                    // finishes the activity, so onDestroy then reports isMetering true.
                    if (UserMetering.maxPageCount != 0 && !UserMetering.meteringEnabled) {
                        if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, pageNumber)) {
                            UserMetering.hasExceded = true;

                            FlutterPopupsReaderContainerActivity.this.finish();
                        }
                    } else if (UserMetering.hasMetering && !UserMetering.meteringEnabled) {
                        //do the metering call
                        UserMetering.checkAccess(_mJsonPageView, FlutterPopupsReaderContainerActivity.this);
                    }

                }

            }

            return mJsonResponse;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sections are read in list order as ranges from each start page up to, but not including, the
     * next section's start page, so they must be sorted by start page. With starts 1, 5 and 12,
     * page 7 gives the second section, page 20 gives the last, and page 0 gives an empty string;
     * an empty or missing section list also gives an empty string.
     */
    String getSectionByPageNumber(int pageNumber) {
        try {
            List<ReaderSection> mReaderSections = mCurrentEdition.getSections();
            if (mReaderSections == null || mReaderSections.isEmpty()) {
                return "";
            }
            for (int i = 0; i < mReaderSections.size(); i++) {
                int _mTempMinPage = mReaderSections.get(i).startPage;
                int _mTempMaxPage = 0;
                if (i < mReaderSections.size() - 1) {
                    _mTempMaxPage = mReaderSections.get(i + 1).startPage;
                } else {
                    _mTempMaxPage = Integer.MAX_VALUE; // the last section runs to the edition's end
                }

                if (pageNumber >= _mTempMinPage && pageNumber < _mTempMaxPage) {
                    return mReaderSections.get(i).name;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
}
