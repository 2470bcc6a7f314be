/*
 * Base activity for popup readers that adds a font adjuster panel and a text-to-speech panel on
 * top of ReaderContainerActivity. Actions from the action manager arrive in handleAction and open
 * or close these panels. Each visibility change is broadcast back through the action manager.
 * Text-to-speech data is parsed per popup from the current page fragment and cached in ttsDataMap,
 * so the playback position survives when the panel is closed and reopened. TTSPlayer and the
 * text-to-speech view call back into this class for playback, seeking, paragraph progress and
 * saving or removing audio.
 */
package com.sollario.reader_sdk.activity.popups;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.sollario.downloads.cache.BufferedDiskBasedCache;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.fontadjuster.FontAdjusterView;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.text_to_speech.PSTextToSpeechView;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataList;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataParser;
import com.sollario.reader_sdk.component.text_to_speech.TTSPlayer;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class PopupContainerActivity extends ReaderContainerActivity implements IActionListener, PSTextToSpeechView.ITextToSpeechCallback, TTSPlayer.TTSPlayerCallback {

	private static final String TAG = "PS_" + PopupContainerActivity.class.getSimpleName();

	private FontAdjusterView mFontAdjuster;
	private PSTextToSpeechView mTextToSpeechView;

	/**
	 * Popup ID from the launching intent, or from the initial content options when the intent has
	 * none.
	 */
	private String mPopupId;

	private TTSPlayer ttsPlayer;

	/**
	 * Cache of parsed text-to-speech data. The key is the cache filename derived from a popup's
	 * share link, and each popup is parsed at most once while the cache holds its entry.
	 */
	private Map<String, TTSData> ttsDataMap = new HashMap<>();

	public PopupContainerActivity() {

	}

	@Override
	public boolean handleAction(Action action) {
		if (action != null) {

			Action.ActionName name = action.getName();
			HashMap<Action.ActionParam, Object> params = action.getParams();
			boolean hasParams = params != null;
			PSConfigItemState.ITEM_STATE state = PSConfigItemState.ITEM_STATE.DEFAULT;
			if (hasParams) {
				state = (PSConfigItemState.ITEM_STATE) params.get(Action.ActionParam.STATE);
			}

			switch (action.getName()) {

				case TTS_TOGGLE_VISIBILITY: {
					Log.e("Niv","VISIBILITY " + action.getParam(Action.ActionParam.VISIBILITY));
					break;
				}
				// A page change stops speech and closes both panels through onClose, then the
				// action still goes up the tree.
				case PAGE_CHANGED:
					onClose();
					break;
				case OPEN_NEXT_PAGE:
				case OPEN_PREVIOUS_PAGE:
					Log.d(TAG, "Action: " + name );
					break;
				case FONT_ADJUSTER:
					handleFontAdjuster(name, params);
					Log.d(TAG, "Action: " + name );
					return true; // Don't pass up the tree.
				case TOGGLE_TTS_DIALOG:
					handleTextToSpeech(name, params);
					Log.d(TAG, "Action: " + name );
					return true; // Don't pass up the tree.
				case CLOSE_VIEW:
					onBackPressed();
					Log.d(TAG, "Action: " + name );
					return true; // Don't pass up the tree.
				case OPEN_SAVED_POPUPS:
					openSavedPopups();
					Log.d(TAG, "Action: " + name );
					return true; // Don't pass up the tree.

				case OPEN_PAGEBROWSER :
					if (mReaderFragment != null) {
						// The page browser is opened by the reader fragment into the
						// pageBrowser_container view. When there is no reader fragment, the action
						// is still consumed.
						mReaderFragment.showPageBrowser(R.id.pageBrowser_container);
					}
					return true; // Don't pass up the tree.

				case EDITION_LOADED:
					// A newly loaded edition is announced with the text-to-speech dialog gone, and
					// the action then continues to the parent.
					handleTTSDialogAction(View.GONE);
					break;

			}
		}

		return super.handleAction(action);
	}

	@Override
	public void loadContent() {

		// Defaults are only filled in when no options were supplied: page type "popup" and the
		// popups fragment class from the class manager. They are set before super.loadContent so
		// that the parent load uses them.
		if (mInitialContentOptions == null) {
			mInitialContentOptions = new ContentOptions();
			mInitialContentOptions.pageType 				= "popup";
			mInitialContentOptions.fragmentClass			= mReaderManager.getClassManager().getPopupsClass();
		}

		super.loadContent();

	}

	@Override
	public void setupArguments() {
		super.setupArguments();

		try {

			Intent intent = getIntent();
			if (intent != null) {
				Bundle args = intent.getExtras();
				if (args != null) {
					mPopupId			= args.getString("arg_pageId");
				}
			}

			// Falls back to the initial content options' pageId when the intent has no
			// "arg_pageId" extra. mPopupId stays null if neither source gives one.
			if (mPopupId == null) {
				if (mInitialContentOptions != null) {
					mPopupId = mInitialContentOptions.pageId;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setupViews() {
		// The views are looked up after the parent setup. If the text-to-speech view is absent,
		// the exception skips the player creation and ttsPlayer stays null.
		super.setupViews();
		try {
			mFontAdjuster = findViewById(R.id.fontadjusterView);
			mTextToSpeechView = findViewById(R.id.textToSpeechView);
			mTextToSpeechView.setTextToSpeechCallback(this);
			ttsPlayer = new TTSPlayer(PopupContainerActivity.this);
			ttsPlayer.setTtsPlayerCallback(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void openSavedPopups() {
		try {
			Intent intent = new Intent(this, mReaderManager.getClassManager().getSavedPopupsClass());

			// When a courier manager exists, the current edition is attached to the intent under
			// its edition GUID. The saved popups screen is opened with page type "popup" in either
			// case.
			if (this.mReaderManager.getCourierManager() != null) {
				String courierId = mCurrentEdition.getEditionGuid();
				this.mReaderManager.getCourierManager().passObjectViaIntent(intent, mCurrentEdition, courierId);
			}

			intent.putExtra("arg_page_type", "popup");

			startActivityForResult(intent, 10009);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected PSConfigFloatingMenu getConfigFloatingMenu() {

		return mReaderManager.getConfigManager().getArticlesFloatingMenu();
	}

	/**
	 * Opens or closes the Font Adjuster panel.
	 *
	 * @param action Action name
	 * @param params Parameters
	 */
	protected void handleFontAdjuster(Action.ActionName action, HashMap<Action.ActionParam, Object> params) {
		try {

			if (mFontAdjuster != null) {
				if (mFontAdjuster.isHidden()) {
					//Open Visible
					hideTTSView();
					mFontAdjuster.showFontAdjuster();
					handleFontAdjusterDialogAction(View.VISIBLE);

				} else {
					//Close View as already showing
					mFontAdjuster.hideFontAdjuster();
					handleFontAdjusterDialogAction(View.GONE);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens or closes the Text To Speech panel.
	 *
	 * @param action Action name
	 * @param params Parameters
	 */
	protected void handleTextToSpeech(Action.ActionName action, HashMap<Action.ActionParam, Object> params) {

		try {
			if (mTextToSpeechView != null) {

				// Opening the panel requires TTS data for the current page. If getTTsData returns
				// null, the panel stays hidden and nothing is broadcast.
				if (mTextToSpeechView.isHidden()) {
					TTSData ttsData = getTTsData();
					if (ttsData != null) {
						// initTTS returns a value that becomes the panel's maximum. The panel then
						// starts at the cached play index, so reopening it resumes where the last
						// paragraph callback left off.
						int maxTTS = ttsPlayer.initTTS(ttsData.getGuid(), ttsData.getParagraphs());
						mTextToSpeechView.showTTS(maxTTS, ttsData.getPlayIndex());
						// The bookmark state shows whether audio for this GUID is already saved.
						boolean status = mReaderManager.getTTSManager().isTTSAudioSaved(ttsData.getGuid());
						mTextToSpeechView.setBookMarked(status);
						hideFontAdjusterView();
						handleTTSDialogAction(View.VISIBLE);
						handleTTSToggleVisibleAction(View.VISIBLE);
					}
				} else {
					mTextToSpeechView.hideTTS();
					// Closing goes through onClose, so the player is also stopped and the panel
					// views are reset.
					onClose();

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void hideTTSView() {
		if (mTextToSpeechView != null && !mTextToSpeechView.isHidden()) {
			mTextToSpeechView.hideTTS();
			handleTTSDialogAction(View.GONE);
		}
	}

	private void hideFontAdjusterView() {
		if (mFontAdjuster != null && !mFontAdjuster.isHidden()) {
			mFontAdjuster.hideFontAdjuster();
			handleFontAdjusterDialogAction(View.GONE);
		}
	}

	/**
	 * Returns TTS data for the page the reader fragment currently shows. The page is parsed on the
	 * first request and taken from ttsDataMap afterwards. The result is null when the page
	 * fragment is not a PopupPageFragment, when it has no content object, or when anything throws.
	 */
	private TTSData getTTsData() {
		try {
			int pageIndex = mReaderFragment.getCurrentPageIndex();
			Fragment fragment = mReaderFragment.getPagesAdapter().getItem(pageIndex);
			if (fragment instanceof PopupPageFragment) {
				PopupContentObject contentObject = ((PopupPageFragment) fragment).getPopupContentObject();
				if (contentObject != null) {
					if (ttsDataMap.get(BufferedDiskBasedCache.getFilenameForKey(contentObject.getShareLink())) == null) {
						TTSData ttsData = TTSDataParser.parseTTSContent(contentObject);
						ttsDataMap.put(BufferedDiskBasedCache.getFilenameForKey(contentObject.getShareLink()), ttsData);
					}
					return ttsDataMap.get(BufferedDiskBasedCache.getFilenameForKey(contentObject.getShareLink()));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows or Hides the Font Adjuster dialog
	 *
	 * @param visibility - visible/gone
	 */
	private void handleFontAdjusterDialogAction(int visibility) {
		// The three helpers below only broadcast a visibility change. Hiding or showing the actual
		// view is done by the callers.
		Action action = new Action(Action.ActionName.FONT_ADJUSTER_VISIBILITY_CHANGED, TAG);
		action.addParam(Action.ActionParam.VISIBILITY, visibility);
		mReaderManager.getActionManager().notify(action);
	}

	/**
	 * Shows or Hides the Text to Speech dialog
	 *
	 * @param visibility - visible/gone
	 */
	private void handleTTSDialogAction(int visibility) {
		Action action = new Action(Action.ActionName.TTS_DIALOG_VISIBILITY_CHANGED, TAG);
		action.addParam(Action.ActionParam.VISIBILITY, visibility);
		mReaderManager.getActionManager().notify(action);
	}

	private void handleTTSToggleVisibleAction(int visibility) {
		Action action = new Action(Action.ActionName.TTS_TOGGLE_VISIBILITY, TAG);
		action.addParam(Action.ActionParam.VISIBILITY, visibility);
		mReaderManager.getActionManager().notify(action);
	}

	@Override
	protected void onDestroy() {
		try {
			if (ttsPlayer != null) {
				String id = ttsPlayer.getCurrentId();
				// Stops speech for the current ID, passing true here and false in onPause. Both
				// panels are then announced as gone, so listeners do not keep a visible state
				// after the activity ends.
				ttsPlayer.stopTTS(id, true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			handleTTSDialogAction(View.GONE);
			handleFontAdjusterDialogAction(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			if (ttsPlayer != null) {
				String id = ttsPlayer.getCurrentId();
				// Leaving the foreground stops the current speech.
				ttsPlayer.stopTTS(id, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void togglePlayback(boolean isPlay) {
		// Initiate the base data if not already done.
		TTSData ttsData = getTTsData();
		if (ttsData != null) {
			if (isPlay) {
				// Playback restarts from the cached play index. If ttsPlayer is null while ttsData
				// exists, these calls throw, because only the stop branch checks for null.
				ttsPlayer.setPlayValue(ttsData.getPlayIndex());
				ttsPlayer.speakTTS(ttsData.getGuid());
			} else {
				if (ttsPlayer != null) {
					ttsPlayer.stopTTS(ttsData.getGuid(), false);
				}
			}
			// Both play and pause are broadcast, with the FLAG parameter true for play and false
			// for pause.
			Action action = new Action(Action.ActionName.TTS_TOGGLE_PLAY, TAG);
			action.addParam(Action.ActionParam.FLAG, isPlay);
			mReaderManager.getActionManager().notify(action);
		}
	}

	@Override
	public void onSeekBarChanged(int progress) {
		// Initiate the base data if not already done.
		TTSData data = getTTsData();
		if (data != null) {
			// The seek position goes to the player for this popup's GUID and is also broadcast as
			// TTS_SEEK_VALUE.
			ttsPlayer.onSeekBarChange(data.getGuid(), progress);
			Action action = new Action(Action.ActionName.TTS_SEEKBAR_CHANGED, TAG);
			action.addParam(Action.ActionParam.TTS_SEEK_VALUE, progress);
			mReaderManager.getActionManager().notify(action);
		}
	}

	@Override
	public void toggleAudioClick() {
		IContentManager.IContentListener<IContent> listener = new IContentManager.IContentListener<IContent>() {
			@Override
			public void failed(ContentException ex) {
				// The saved status is checked after the failure. If the audio is still saved, the
				// attempt was a removal and the remove message is shown; otherwise the save-failed
				// message is shown.
				TTSData data = getTTsData();
				if (data != null) {
					int statusCode = R.string.ttsManager_saveAudioFailed;
					if (mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid())) {
						statusCode = R.string.ttsManager_removeAudioFailed;
					}
					String status = PopupContainerActivity.this.getString(statusCode);
					PSUtils.displayToast(PopupContainerActivity.this, status);
				}
				ex.printStackTrace();
			}

			@Override
			public void deliverContent(IContent content) {
				TTSData data = getTTsData();
				if (data != null) {
					// The saved status is read again after the operation. Saved means the save
					// succeeded and TTS_SAVED is sent; not saved means TTS_REMOVED is sent. The
					// bookmark view is updated through the UI thread.
					boolean addedStatus = mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid());
					PSThreadManager.getInstance().submitOnUiThread(
							() -> mTextToSpeechView.setBookMarked(addedStatus));
					Action.ActionName name;
					int statusCode = R.string.ttsManager_savedTTS;
					if (!addedStatus) {
						name = Action.ActionName.TTS_REMOVED;
						statusCode = R.string.ttsManager_removedTTS;
					} else {
						name = Action.ActionName.TTS_SAVED;
					}
					String status = PopupContainerActivity.this.getString(statusCode);
					PSUtils.displayToast(PopupContainerActivity.this, status);
					Action action = new Action(name, TAG);
					action.addParam(Action.ActionParam.TTS_DATA, data);
					mReaderManager.getActionManager().notify(action);

				}
			}
		};
		TTSData data = getTTsData();
		if (data != null) {
			// Toggles between the two states: audio is saved when absent and removed when present.
			// Both cases report back through the same listener.
			if (!mReaderManager.getTTSManager().isTTSAudioSaved(data.getGuid())) {
				mReaderManager.getTTSManager().saveTTSAudio(data, listener);
			} else {
				mReaderManager.getTTSManager().removeTTSAudio(data.getGuid(), listener);
			}
		}
	}

	/**
	 * Requests all saved TTS entries and only logs how many there are, or the error message.
	 */
	public void getAllTTS() {
		IContentManager.IContentListener<TTSDataList> listener = new IContentManager.IContentListener<TTSDataList>() {

			@Override
			public void failed(ContentException ex) {
				Log.e("Niv","ex  " + ex.getMessage());
			}

			@Override
			public void deliverContent(TTSDataList content) {

				Log.e("Niv","All saved TTS " +  content.getTtsData().size());
			}

		};
		mReaderManager.getTTSManager().getAllSavedTTS(listener);
	}

	/**
	 * Stops any speech, hides whichever panels are open and broadcasts that each is gone, then
	 * resets the text-to-speech view. The resume position held in ttsDataMap is left untouched.
	 */
	@Override
	public void onClose() {
		if (ttsPlayer != null) {
			ttsPlayer.stopTTS();
		}
		if (!mTextToSpeechView.isHidden()) {
			mTextToSpeechView.hideTTS();
			handleTTSDialogAction(View.GONE);
			handleTTSToggleVisibleAction(View.GONE);
		}
		if (mFontAdjuster != null && !mFontAdjuster.isHidden()) {
			mFontAdjuster.hideFontAdjuster();
			handleFontAdjusterDialogAction(View.GONE);
		}
		mTextToSpeechView.resetViews();
	}

	@Override
	public void onParagraphChange(String id, int paragraphValue) {
		// The player's ID is used as a ttsDataMap key, so the play index is stored only when that
		// ID equals a share-link filename key. The view is updated in every case.
		if (ttsDataMap.get(id) != null) {
			ttsDataMap.get(id).setPlayIndex(paragraphValue);
		}
		if (mTextToSpeechView != null) {
			mTextToSpeechView.onParagraphChange(paragraphValue);
		}
	}

	@Override
	public void onPageReadComplete(boolean isComplete) {
		// The callback is posted to the UI thread. When isComplete is true, the panel is reset and
		// TTS_PLAY_COMPLETES is broadcast; when it is false, nothing happens.
		PSThreadManager.getInstance().submitOnUiThread(() -> {
			if (isComplete) {
				if (mTextToSpeechView != null) {
					mTextToSpeechView.resetViews();
					if (isComplete) {
						Action action = new Action(Action.ActionName.TTS_PLAY_COMPLETES, TAG);
						action.addParam(Action.ActionParam.FLAG, isComplete);
						mReaderManager.getActionManager().notify(action);
					}
				}
			}
		});
	}

	@Override
	protected String getRenewEditionFileName() {
		return Consts.Renewal.POPUPCONTAINERFILENAME;
	}

}
