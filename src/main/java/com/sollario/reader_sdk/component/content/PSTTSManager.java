/*
 * Stores text-to-speech data as one JSON file per item in a TTSAudio folder under the app's files
 * directory, each file named by the item's guid. Saving, removing and listing are submitted as
 * tasks to PSThreadManager and report through the given listener once the task runs, not on
 * return. isTTSAudioSaved is the only method that checks synchronously. Success comes through
 * deliverContent, with null for save and remove and a TTSDataList for listing.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.text_to_speech.TTSData;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataList;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PSTTSManager implements ITTSManager {

    private static final String TAG = "PS_" + PSTTSManager.class.getSimpleName();
    private final Application mApplication;
    private String fileDir = null;

    public PSTTSManager(Application application) {
        this.mApplication = application;
        // fileDir is set only here and always ends in /TTSAudio, so every file name below is
        // resolved inside that folder.
        fileDir = mApplication.getFilesDir()+"/TTSAudio";
    }

    @Override
    public void saveTTSAudio(TTSData ttsData, IContentManager.IContentListener<IContent> callback) {
        try {
            PSThreadManager.getInstance().submit(() -> {
                String finalString = null;
                Gson gson = new Gson();
                // The whole TTSData is written as JSON, which getAllSavedTTS parses back into
                // TTSData with Gson.
                finalString = gson.toJson(ttsData);
                try {
                    if (fileDir != null) {
                        File ttsDir = new File(fileDir);
                        // mkdirs returns false when the folder already exists; its result is
                        // ignored, and a real failure surfaces when the file is opened for
                        // writing.
                        ttsDir.mkdirs();
                        String path = ttsDir.getPath();
                        // The guid is the file name, so saving the same guid again overwrites the
                        // earlier file; removeTTSAudio and isTTSAudioSaved take this guid as
                        // fileName.
                        File file = new File(path, ttsData.getGuid());

                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileWriter fw = new FileWriter(file);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(finalString);
                        bw.close();
                        if (callback != null) {
                            callback.deliverContent(null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        // Any failure in the write, whatever its cause, is reported as
                        // FILE_NOT_FOUND.
                        callback.failed(new ContentException(ContentException.Reason.FILE_NOT_FOUND,TAG));
                    }
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void removeTTSAudio(String fileName, IContentManager.IContentListener<IContent> callback) {
        try {
            PSThreadManager.getInstance().submit(() -> {
                if (fileDir != null) {
                    // delete returns false both for a missing file and for one that could not be
                    // deleted, and both cases are reported as FILE_NOT_FOUND.
                    boolean deleted = new File(fileDir, fileName).delete();
                    if (callback != null) {
                        if (deleted) {
                            callback.deliverContent(null);
                        } else {
                            callback.failed(new ContentException(ContentException.Reason.FILE_NOT_FOUND,TAG));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.failed(new ContentException(ContentException.Reason.FILE_NOT_FOUND,TAG));
        }
    }

    @Override
    public boolean isTTSAudioSaved(String fileName) {
        try {
            if (fileDir != null) {
                return new File(fileDir, fileName).exists();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }

    /**
     * The list is handed only to the callback; the method itself always returns null.
     */
    @Override
    public List<TTSData> getAllSavedTTS(IContentManager.IContentListener<TTSDataList> callback) {
        try {
            PSThreadManager.getInstance().submit(() -> {
                if (fileDir != null) {
                    File ttsDir = new File(fileDir);
                    // listFiles gives null when the folder does not exist yet, for example before
                    // the first save; the loop is then skipped and an empty list is delivered.
                    File[] files = ttsDir.listFiles();
                    TTSData item;
                    List<TTSData> ttsDataList = new ArrayList<>();

                    if(files!=null) {
                        for (File file : files) {
                            try {
                                BufferedReader reader = new BufferedReader(new FileReader(file));

                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                    // Lines are joined back with newlines, which does not change
                                    // how the JSON parses.
                                    sb.append('\n');
                                }

                                Gson gson = new Gson();
                                item = gson.fromJson(sb.toString(), TTSData.class);

                                // Gson returns null for an empty file, so such files are skipped.
                                // Files that fail to read or parse are printed and skipped, and
                                // the remaining files are still listed.
                                if (item != null) {
                                    ttsDataList.add(item);
                                }
                                reader.close();

                            } catch (IOException | JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    TTSDataList dataList = new TTSDataList();
                    dataList.setTtsData(ttsDataList);

                    if (callback != null) {
                        callback.deliverContent(dataList);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.failed(new ContentException(ContentException.Reason.EXCEPTION,TAG));
            }
        }
        return null;
    }

}
