/*
 * Forwards each reader action to the Flutter side as a named event with string arguments through
 * ReaderPluginLauncher.sendEvent, then always lets the SDK superclass handle the action too. Most
 * events share the page argument map built by onPageChanged, which reads the page number from the
 * action parameters and adds edition and section data. onPageChanged also runs the page-metering
 * checks, which can set UserMetering.hasExceded and finish the activity. Section names and popup
 * headlines are looked up in the current edition. onDestroy reports the close, together with that
 * metering flag, over ReaderPluginLauncher.channel and then clears the flag.
 */
package com.sollario.feedapp.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sollario.feedapp.ReaderPluginLauncher;
import com.sollario.feedapp.metering.MeteringSingleton;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.webview;
import com.sollario.reader_sdk.activity.reader.PSReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlutterReaderContainerActivity extends PSReaderContainerActivity {


    /**
     * Events are sent only when both the action and its parameter map are non-null. Any exception
     * is printed and swallowed, so a failed event never stops super.handleAction from running at
     * the end.
     */
    @Override
    public boolean handleAction(Action action) {
        try
        {
            if (action != null)
            {
                Action.ActionName name = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                // Shared by the cases below. The page browser event sends it empty, and the other
                // cases fill it from onPageChanged plus their own keys.
                HashMap<String, String> arguments = new HashMap<>();
                if (params != null) {

                    switch (name) {
                        case OPEN_NEXT_PAGE:
                            // onPageChanged returns null if it fails. Here that null is passed on
                            // as the event arguments, while cases that call putAll throw on null,
                            // land in the outer catch and send nothing.
                            ReaderPluginLauncher.sendEvent("nextPageClicked", onPageChanged(params));
                            break;
                        case OPEN_PREVIOUS_PAGE:
                            ReaderPluginLauncher.sendEvent("previousPageClicked", onPageChanged(params));
                            break;
                        // Both bookmark cases send the same "save" event and differ only in
                        // bookmarkState, "true" on add and "false" on remove.
                        case ADD_BOOKMARK:
                            arguments.putAll(onPageChanged(params));
                            arguments.put("navigationName", "save");
                            arguments.put("bookmarkState", "true");
                            ReaderPluginLauncher.sendEvent("save", arguments);
                            break;
                        case REMOVE_BOOKMARK:
                            arguments.putAll(onPageChanged(params));
                            arguments.put("navigationName", "save");
                            arguments.put("bookmarkState", "false");
                            ReaderPluginLauncher.sendEvent("save", arguments);
                            break;
                        case PAGE_CHANGED:
                            ReaderPluginLauncher.sendEvent("pageChanged", onPageChanged(params));
                            break;
                        case EDITION_LOADED:
                            arguments.putAll(onPageChanged(params));
                            // Holds the same value as the editionDate key from onPageChanged,
                            // since both read mCurrentEdition.getName(). onPageChanged runs twice
                            // in this case, so its metering checks also run twice.
                            arguments.put("editionName",mCurrentEdition.getName());
                            ReaderPluginLauncher.sendEvent("editionLoaded", arguments);
                            ReaderPluginLauncher.sendEvent("pageChanged", onPageChanged(params));
                            break;
                        case PRINT_PAGE:
                            onActionClicked("print", params);
                            break;
                        case SHARE_PAGE:
                            onActionClicked("share", params);
                            break;
                        case OPEN_URI:
                            // The link URL is added only when the parameter is a String. When
                            // ReaderPluginLauncher.urlmask is set, the later putAll replaces it
                            // with the page URL, because onPageChanged also writes the "url" key.
                            Object paramValue = params.get(Action.ActionParam.URI);
                            if (paramValue instanceof String) {
                                arguments.put("url", (String) paramValue);
                            }
                            arguments.putAll(onPageChanged(params));
                            ReaderPluginLauncher.sendEvent("urlOpened", arguments);
                            break;
                        case PAGEBROWSER_VISBILITY_CHANGED:
                            paramValue = params.get(Action.ActionParam.VISIBILITY);
                            if (paramValue != null) {
                                // The visibility value is parsed from its text form. Only
                                // View.VISIBLE sends an event, with no arguments. A non-numeric
                                // value throws and is swallowed by the outer catch.
                                if (Integer.parseInt(paramValue.toString()) == View.VISIBLE) {
                                    ReaderPluginLauncher.sendEvent("pageBrowserOpen", arguments);
                                }
                            }
                            break;
                        case SECTION_SELECTED:
                            ReaderPluginLauncher.sendEvent("sectionClicked", onPageChanged(params));
                            break;
                        case OPEN_CUSTOM_VIEW:
                            paramValue = params.get(Action.ActionParam.CUSTOM_VIEW);
                            if (paramValue instanceof String) {
                                String type = (String) paramValue;
                                // Only a "puzzleWebBrowser" view (case ignored) with a non-empty
                                // String URI opens the web view activity and leaves the switch
                                // through the inner break. Every other custom view continues into
                                // the popup case.
                                if ("puzzleWebBrowser".equalsIgnoreCase(type)) {
                                    Object data = params.get(Action.ActionParam.URI);
                                    if (data instanceof String) {
                                        if (!TextUtils.isEmpty((String) data)) {
                                            String url = (String) data;
                                            Intent intent = new Intent(FlutterReaderContainerActivity.this, webview.class);
                                            intent.putExtra("url", url);
                                            intent.putExtra("customNavBar", true);
                                            intent.putExtra("webBrowser", true);
                                            startActivity(intent);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Any other custom view is reported like a popup
                        case OPEN_POPUP:
                            // A headline is added only when POPUP_ID is a String. If no article
                            // matches, the lookup gives an empty string.
                            Object popupIdObject = params.get(Action.ActionParam.POPUP_ID);
                            if (popupIdObject instanceof String) {
                                arguments.put("headline", getPopupHeadlineByPopupId((String) popupIdObject));
                            }
                            arguments.putAll(onPageChanged(params));
                            ReaderPluginLauncher.sendEvent("articleClicked", arguments);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.handleAction(action);
    }

    /**
     * The action name serves both as the event name and as the navigationName argument, e.g.
     * "print" or "share".
     */
    void onActionClicked(String actionName, HashMap<Action.ActionParam, Object> params) {
        try {
            HashMap<String, String> mapArgument = new HashMap<>();
            mapArgument.putAll(onPageChanged(params));
            mapArgument.put("navigationName", actionName);

            ReaderPluginLauncher.sendEvent(actionName, mapArgument);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty map when PAGE_NUM is not an Integer or when the fragment or its page groups
     * are null. Returns null if anything throws. In all other cases it returns the filled map and
     * runs the metering checks.
     */
    HashMap<String, String> onPageChanged(HashMap<Action.ActionParam, Object> params) {
        HashMap<String, String> arguments = null;
        try {
            arguments = new HashMap<>();
            Object numberObject = params.get(Action.ActionParam.PAGE_NUM);

            if (numberObject instanceof Integer) {
                if (mReaderFragment != null) {
                    if (mReaderFragment.getPageGroups() != null) {
                        JSONObject jsonObject = new JSONObject();
                        final int pageNum = (Integer) numberObject;
                        // The reader fragment maps the page number to a page-group position, and
                        // that position gives the displayed page label, which may name more than
                        // one page.
                        int pos = mReaderFragment.getPageGroups().getIndexForPnum(pageNum);
                        String pageNumberString = mReaderFragment.getPageNumberString(pos);

                        arguments.put("editionDate", mCurrentEdition.getName());
                        arguments.put("pageNumber", "" + pageNum);
                        arguments.put("totalPageCount", "" + mCurrentEdition.getPageCount());
                        arguments.put("pageSection", getSectionByPageNumber(pageNum));
                        arguments.put("editionguid", mCurrentEdition.getEditionGuid());
                        if (ReaderPluginLauncher.urlmask != null) {
                            // Builds a web reader link from the edition id and page number, e.g.
                            // edid=12&pnum=3 for edition 12, page 3.
                            String url = "http://" + ReaderPluginLauncher.urlmask + "/html5/reader/production/default.aspx?edid=" + mCurrentEdition.getId() + "&pnum=" + pageNum;
                            arguments.put("url", url);
                        }
                        // The JSON sent to the metering check gets the edition guid and viewed
                        // pages only when the page label is non-empty. Otherwise checkAccess
                        // receives an empty object.
                        if (!TextUtils.isEmpty(pageNumberString)) {
                            JSONArray jsonArray = new JSONArray();

                            // A spread label such as "4 & 5" loses its spaces to become "4&5",
                            // then splits into [4, 5]. A single label such as "7" gives [7]. A
                            // non-numeric part throws and makes the whole method return null.
                            if (pageNumberString.contains("&")) {
                                pageNumberString = pageNumberString.replace(" ", "");
                                String[] pageNumArr = pageNumberString.split("&");
                                for (String strPageNum : pageNumArr) {
                                    jsonArray.put(Integer.parseInt(strPageNum));
                                }
                            } else
                                jsonArray.put(Integer.parseInt(pageNumberString));

                            try {
                                jsonObject.put("editionguid", mCurrentEdition.getEditionGuid());
                                jsonObject.put("pagesViewed", jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            Log.d("MyActivity", String.valueOf(UserMetering.hasMetering));
                            Log.d("MyActivity", String.valueOf(MeteringSingleton.getInstance().getMapLength()));
                            // A non-zero maxPageCount with metering not enabled takes priority:
                            // going past the limit sets hasExceded and closes the reader, which
                            // onDestroy then reports. Otherwise, if hasMetering is set,
                            // checkAccess decides from the viewed-pages JSON. This inner catch
                            // keeps a metering failure from discarding the page arguments.
                            if(UserMetering.maxPageCount != 0 && !UserMetering.meteringEnabled) {
                                 if (UserMetering.exceedsMaxPageCount(UserMetering.maxPageCount, pageNum)) {
                                     UserMetering.hasExceded = true;
                                     finish();
                                 }
                            } else if (UserMetering.hasMetering) {
                                if (!UserMetering.meteringEnabled)
                                    UserMetering.checkAccess(jsonObject, this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            arguments = null;
        }
        return arguments;
    }

    /**
     * Section i covers pages from its startPage up to, but not including, the next section's
     * startPage. With starts 1, 5 and 9, page 6 gives the second section and page 20 gives the
     * last. A page before the first start, no sections, or an exception all give "".
     */
    String getSectionByPageNumber(int pageNumber) {
        try {
            List<ReaderSection> sections = mCurrentEdition.getSections();
            if (sections != null && !sections.isEmpty()) {
                for (int index = 0; index < sections.size(); index++) {
                    ReaderSection section = sections.get(index);
                    int startPageNumber = section.startPage;
                    int endPageNumber;
                    if (index + 1 < sections.size())
                        endPageNumber = sections.get(index + 1).startPage;
                    else // the last section runs to the edition's end
                        endPageNumber = Integer.MAX_VALUE;

                    // Sections are checked in list order, and the first range that holds the page
                    // wins.
                    if (pageNumber >= startPageNumber && pageNumber < endPageNumber)
                        return sections.get(index).name;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    String getPopupHeadlineByPopupId(String  articleId) {
        try {
            // Articles are matched by exact id, and the first match supplies the display name. An
            // empty list, no match, or an exception gives "".
            List<ReaderPage> articles = (List<ReaderPage>) getCurrentEdition().getArticles();
            if (articles != null && !articles.isEmpty()) {
                for (ReaderPage page : articles) {
                    if (page.getId().equals( articleId))
                        return page.getDisplayName();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * The flag is read and reset before the event is sent, so the next reader session starts with
     * isMetering false. Failures here are swallowed so that super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            HashMap<String, Object> arguments = new HashMap<>();
            if (UserMetering.hasExceded) {
                arguments.put("isMetering", true);
                UserMetering.hasExceded = false;
            }
            else
                arguments.put("isMetering", false);
            arguments.put("editionguid",mCurrentEdition.getEditionGuid());
            ReaderPluginLauncher.channel.invokeMethod("closeReader", arguments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
