/*
 * Connects a Flutter method channel named "Reader" to the reader SDK. registerWith creates the
 * channel and one handler, and onMethodCall dispatches each method name to start the SDK, list or
 * delete bookmarks and downloads, download editions, remove TTS audio, or open a reader. setApiKey
 * must succeed first, because mReaderManager (unless the two-argument constructor supplied it) and
 * mHandler are only set there, and most replies are posted through mHandler. Opening an edition
 * runs handleLoadEdition, then findEdition, then loadConfig (remote config, falling back to an
 * asset or default config), then loadEditionReader or loadArticleReader. Download progress goes
 * out on a separate per-edition channel named "Channel" plus the edition GUID.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sollario.feedapp.activities.FlutterPopupsReaderContainerActivity;
import com.sollario.feedapp.activities.FlutterReaderContainerActivity;
import com.sollario.feedapp.fragments.FlutterEditionReader;
import com.sollario.feedapp.metering.UserMetering;
import com.sollario.feedapp.utilities.FlutterConsts;
import com.sollario.psreadersdk.activity.archive.PSArchiveActivity;
import com.sollario.psreadersdk.activity.bookmarks.PSBookmarksContainerActivity;
import com.sollario.psreadersdk.activity.bookmarks.PSDownloadsContainerActivity;
import com.sollario.psreadersdk.activity.pagebrowser.PSPageBrowserActivity;
import com.sollario.psreadersdk.activity.search.PSSearchActivity;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.edition.PSEditionManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.misc.PSClassManager;
import com.sollario.reader_sdk.component.object.config.PSAdvert;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.reader.PSPopupsReader;
import com.sollario.utilities.Listeners;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * One instance handles every call on the channel, so the bookmark fields below are reset by each
 * "bookmarks" request and are shared by any requests that overlap.
 */
public class ReaderPluginLauncher implements MethodCallHandler {

  /**
   * Name the Dart side must use for its MethodChannel to reach this handler.
   */
  private static final String CHANNEL_NAME = "Reader";

  private Context ctx;
  private ReaderManager mReaderManager;
  /**
   * Created only in the setApiKey success path, so it belongs to the Looper of the thread that ran
   * the startup callback; SDK callbacks post their replies through it.
   */
  private Handler mHandler;
  /**
   * Set by "init"; its failed() is called when loadConfig cannot fetch the remote config and when
   * loadEditionReader's reader fails to load.
   */
  private ReaderLoadListener mReaderLoadListener;
  /**
   * Distinct edition GUIDs of the bookmarked pages; handleBookmarkRequest pops one per async
   * edition lookup until it is empty.
   */
  private Stack<String> mEditionsToGet;
  /**
   * Editions fetched for those GUIDs, which are matched back to mBookmarkedPages once the stack is
   * drained.
   */
  private ArrayList<ReaderEdition> mBookmarkEditions;
  /**
   * Page list from the most recent getAllBookmarks delivery, iterated in order to build the reply.
   */
  private List<? extends BaseReaderPage> mBookmarkedPages;
  /**
   * Kept so downloadEdition and sendEditionDownloadProgress can open per-edition channels on the
   * same messenger; null until registerWith runs.
   */
  private static PluginRegistry.Registrar registrar;
  private List<ReaderEdition> editionList;

  /**
   * Set by registerWith and used by sendEvent; until then sendEvent's invoke throws and the
   * exception is only printed.
   */
  public static MethodChannel channel;
  /**
   * Last "urlmask" argument passed to loadedition, which may be null; it is also forwarded to the
   * sharing manager when non-empty.
   */
  public static String urlmask;


  /**
   * Posts to a Handler bound to the caller's Looper, so it must be called from a thread that has
   * one. Any failure of invokeMethod is printed and not passed on.
   */
  public static void sendEvent(final String eventName, final Object data) {
    new Handler().post(() -> {
      try {
        channel.invokeMethod(eventName, data);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }


  /**
   * Plugin registration: sets up the method channel.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // Stored statically so the download helpers can build their per-edition channels later.
    ReaderPluginLauncher.registrar = registrar;
    channel =
            new MethodChannel(registrar.messenger(), CHANNEL_NAME);


    // The handler starts with only a context; mReaderManager stays null until setApiKey succeeds.
    ReaderPluginLauncher instance = new ReaderPluginLauncher(registrar.context());
    channel.setMethodCallHandler(instance);

  }


  public ReaderPluginLauncher(Context ctx) {
    this.ctx = ctx;
  }

  /**
   * With the manager supplied here, calls that need mReaderManager work without setApiKey, but
   * mHandler is still unset until setApiKey succeeds.
   */
  public ReaderPluginLauncher(Context ctx, ReaderManager mReaderManager) {
    this.ctx = ctx;
    this.mReaderManager = mReaderManager;
  }


  /**
   * Dispatches on call.method. An exception thrown synchronously inside the switch becomes
   * result.error with code "IOException encountered", message set to the method name and details
   * set to the exception message; exceptions inside async callbacks do not reach this catch.
   * Unknown method names hit the empty default and get no reply.
   */
  @Override
  public void onMethodCall(MethodCall call, Result result) {

    try {

      /**
       ** Initialise the SDK with the given API key
       */
      switch (call.method) {
        // Starts the SDK asynchronously and replies with the boolean verdict from startupVerdict.
        case "setApiKey":

          final String api = call.argument("api");

          ReaderManager.init((android.app.Application) ctx.getApplicationContext(), api, new ReaderManager.StartupListener() {
            @Override
            public void startupVerdict(boolean success) {

              try {
                // Only a successful start stores the manager, saves the key, registers classes and
                // creates mHandler; a failed start replies false and leaves all of them unset.
                if (success) {
                  //Inject ReaderManager instance to ReaderPluginLauncher
                  mReaderManager = ReaderManager.getInstance();

                  /**
                   * ** Persist apikey for later usages if required
                   */

                  SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(FlutterConsts.FLUTTER_PREFS, ctx.getApplicationContext().MODE_PRIVATE);
                  // The key is stored under FlutterConsts.PREF_KEY in the private Flutter
                  // preferences; apply() writes to disk asynchronously.
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putString(FlutterConsts.PREF_KEY, api);
                  editor.apply();

                  //Use the Flutter endpoint manager
                  mReaderManager.setEndpointManager(new FlutterEndpointManager());

                  //Register reader activity and fragment classes
                  PSClassManager mPSClassManager = mReaderManager.getClassManager();
                  // Registers the screens the SDK opens for each feature; loadArticleReader later
                  // reads the popup and popups classes back from this manager.
                  mPSClassManager.setArchiveClass(PSArchiveActivity.class);
                  mPSClassManager.setSearchClass(PSSearchActivity.class);
                  mPSClassManager.setDownloadsClass(PSDownloadsContainerActivity.class);
                  mPSClassManager.setBookmarksClass(PSBookmarksContainerActivity.class);
                  // The saved-popups screen and the single-popup screen both use
                  // FlutterPopupsReaderContainerActivity.
                  mPSClassManager.setSavedPopupsClass(FlutterPopupsReaderContainerActivity.class);

                  mPSClassManager.setPageBrowserClass(PSPageBrowserActivity.class);
                  mPSClassManager.setPopupClass(FlutterPopupsReaderContainerActivity.class);
                  mPSClassManager.setPopupsClass(PSPopupsReader.class);

                  // Masking is switched on only when a sharing manager exists; the mask itself is
                  // supplied later by loadedition.
                  if (mReaderManager.getSharingManager() != null) {
                    mReaderManager.getSharingManager().enableUrlMasking(true);
                  }

                  //initialise main handler
                  mHandler =
                          new Handler();

                }

                // Replies directly on the callback's thread instead of through mHandler, which is
                // unset when startup fails.
                if (result != null) {
                  result.success(success);
                }
              } catch (Exception e) {
                // Exceptions during setup are printed and swallowed; none of them reach the outer
                // catch in onMethodCall.
                e.printStackTrace();
              }
            }
          });

          break;

        // Stores a load listener and replies with an empty list. It needs mHandler from a
        // successful setApiKey; otherwise post throws and the outer catch replies with an error.
        case "init":
          mReaderLoadListener = new ReaderLoadListener() {
            @Override
            public void loaded() {
            }

            @Override
            public void failed(ContentException e) {

              mHandler.post(() -> {
              });
            }
          };

          mHandler.post(() -> {
            if (result != null) {
              try {
                result.success(new ArrayList<>());
              } catch (Exception e1) {
                e1.printStackTrace();
              }
            }
          });

          break;

        // Fetches all bookmarked pages, collects their distinct edition GUIDs, fetches each
        // edition one after another through handleBookmarkRequest, and finally replies with one
        // map per page. No bookmarks, or a failed lookup, gives an empty list.
        case "bookmarks":
          mReaderManager.getBookmarkManager().getAllBookmarks(new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
            @Override
            public void deliverContent(List<? extends BaseReaderPage> list) {
              try {
                mBookmarkedPages = list;
                // A fresh stack per request; the contains check removes duplicates. For pages from
                // editions A, A, B the stack holds [A, B], and B is popped first.
                mEditionsToGet = new Stack<>();
                for (BaseReaderPage readerPage : list) {
                  String guid = readerPage.getEditionGuid();
                  if (!mEditionsToGet.contains(guid)) {
                    mEditionsToGet.add(guid);
                  }
                }
                // With no GUIDs the reply is an empty list posted through mHandler, and no edition
                // lookups start.
                if (mEditionsToGet.size() > 0) {
                  mBookmarkEditions = new ArrayList<>(mEditionsToGet.size());
                  handleBookmarkRequest(result);
                } else {
                  if (mHandler != null) {
                    mHandler.post(() -> {
                      if (result != null) {
                        try {
                          result.success(new ArrayList<>());
                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      }
                    });
                  }
                }
              } catch (Exception e) {
                // If building the stack throws, the walk still runs with whichever GUIDs were
                // collected before the exception.
                mBookmarkEditions = new ArrayList<>(mEditionsToGet.size());
                handleBookmarkRequest(result);
              }
            }

            @Override
            public void failed(ContentException e) {
              // A failed bookmark fetch is reported to Dart as an empty list, not as an error.
              try {
                if (mHandler != null) {
                  mHandler.post(() -> {
                    if (result != null) {
                      try {
                        result.success(new ArrayList<>());
                      } catch (Exception e2) {
                        e2.printStackTrace();
                      }
                    }
                  });
                }
              } catch (Exception e1) {
                e1.printStackTrace();
              }
            }
          });

          break;


        // Arguments: pageId, page (a page number), editionguid, and clearAll.
        case "deletebookmark":
          final String bookmarkPID = call.argument("pageId");
          // toString throws when "page" is missing; the outer catch then answers with
          // result.error.
          final String bookmarkPage = call.argument("page").toString();
          String editionguid = call.argument("editionguid");

          // clearAll is unboxed in the match below, so a null value throws there; the inner catch
          // replies true without removing anything.
          final Boolean clearAll = call.argument("clearAll");

          // Fetches the edition first because removeBookmarks needs the ReaderEdition object. A
          // null edition skips all bookmark work.
          mReaderManager.getContentManager().getEdition(editionguid, new IContentManager.IContentListener<ReaderEdition>() {
            @Override
            public void deliverContent(ReaderEdition readerEdition) {
              if (readerEdition != null) {
                try {
                  mReaderManager.getBookmarkManager().getAllBookmarks(new IContentManager.IContentListListener<List<? extends BaseReaderPage>>() {
                    @Override
                    public void deliverContent(List<? extends BaseReaderPage> list) {
                      try {
                        // A non-numeric page throws NumberFormatException, which the catch below
                        // turns into success(true) with nothing removed.
                        int pageNum = Integer.parseInt(bookmarkPage);
                        List<ReaderPage> pagesToDelete = new ArrayList<>();
                        for (BaseReaderPage readerPage : list) {
                          if (readerPage instanceof ReaderPage) {
                            // With clearAll true, every ReaderPage bookmark is selected whatever
                            // its edition; otherwise page number, page id and edition GUID must
                            // all match.
                            if (clearAll || (readerPage.getPageNum() == pageNum &&
                                    readerPage.getPageId().equals(bookmarkPID) &&
                                    readerPage.getEditionGuid().equals(readerEdition.getEditionGuid()))) {
                              pagesToDelete.add((ReaderPage) readerPage);
                            }
                          }
                        }
                        if (pagesToDelete.size() > 0) {
                          // removeBookmarks runs only when at least one page matched, and it is
                          // always given the edition fetched above.
                          mReaderManager.getBookmarkManager().removeBookmarks(pagesToDelete, readerEdition, true);
                        }
                        // Replies true whether or not anything was removed.
                        mHandler.post(() -> {
                          if (result != null) {
                            try {
                              result.success(true);
                            } catch (Exception e) {
                              e.printStackTrace();
                              if (result != null) {
                                result.success(true);
                              }
                            }
                          }
                        });
                      } catch (Exception e) {
                        e.printStackTrace();
                        if (result != null) {
                          result.success(true);
                        }
                      }
                    }

                    @Override
                    public void failed(ContentException e) {
                      //silently fail
                      mHandler.post(() -> {
                        if (result != null) {
                          try {
                            result.success(true);
                          } catch (Exception e1) {
                            e1.printStackTrace();
                            if (result != null) {
                              result.success(true);
                            }
                          }
                        }
                      });
                    }
                  });
                } catch (Exception e) {
                  e.printStackTrace();
                  if (result != null) {
                    result.success(true);
                  }

                }
              }
            }

            @Override
            public void failed(ContentException e) {
              //silently fail
              mHandler.post(() -> {
                if (result != null) {
                  try {
                    result.success(true);
                  } catch (Exception e1) {
                    e1.printStackTrace();
                    if (result != null) {
                      result.success(true);
                    }
                  }
                }
              });
            }
          });

          break;

        // Reads the downloaded editions from the database and replies with one map per edition, in
        // the order delivered; a failure replies with an empty list.
        case "downloads":
          IContentManager.IContentListListener<List<ReaderEdition>> iEdition = new IContentManager.IContentListListener<List<ReaderEdition>>() {
            @Override
            public void deliverContent(List<ReaderEdition> readerEditions) {
              try {
                // This local list is the one sent back; building a new list per delivery keeps
                // replies from separate calls apart.
                List<Map<String, Object>> editionList = new ArrayList<>(readerEditions.size());
                for (ReaderEdition readerEdition : readerEditions) {
                  Map<String, Object> params = new HashMap<>();
                  params.put("editionguid", readerEdition.getEditionGuid());
                  params.put("date", readerEdition.getDate());
                  params.put("name", readerEdition.getName());
                  params.put("pubname", readerEdition.getPublicationName());
                  params.put("pubGUID", readerEdition.getPublicationId());
                  params.put("lastmodified", readerEdition.getLastModifiedString());
                  // isencrypted is always the empty string here; generateEdition treats an empty
                  // value as not set when the map comes back.
                  params.put("isencrypted", "");
                  // The thumbnail URL is the image endpoint with the edition GUID as the eid query
                  // value.
                  params.put("url", "https://media-host.example/get_image.aspx?eid=" + readerEdition.getEditionGuid());


                  editionList.add(params);
                }
                // The reply is posted through mHandler, so the Dart result is delivered on that
                // handler's thread.
                mHandler.post(() -> {
                  if (result != null) {
                    try {
                      result.success(editionList);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                });
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            @Override
            public void failed(ContentException e) {
              try {
                mHandler.post(() -> {
                  if (result != null) {
                    try {
                      result.success(new ArrayList<>(0));
                    } catch (Exception e1) {
                      e1.printStackTrace();

                    }
                  }
                });
              } catch (Exception e1) {
                e1.printStackTrace();
              }
            }
          }
                  ;
          // The final reply comes from iEdition, not from this call.
          mReaderManager.getContentManager().getEditionListFromDb(true, iEdition);

          break;

        case "downloadedition":
          handleDownloadEdition(result, call);
          break;

        case "deletedownloadedition":
          handleDeleteEdition(result, call);
          break;

        case "loadedition":
          handleLoadEdition(result, call);


          break;

        // Removes saved TTS audio for a GUID and replies true on delivery, false on failure.
        case "deleteSaveTTS":
          String ttsGuid = call.argument("guid");

          // A null or empty guid skips the removal, and no reply is sent.
          if(ttsGuid != null && !ttsGuid.isEmpty()) {
            IContentManager.IContentListener iContentListener = new IContentManager.IContentListener<IContent>() {
              @Override
              public void deliverContent(IContent iContent) {

                try {
                  mHandler.post(() -> {
                    if (result != null) {
                      try {
                        result.success(true);
                      } catch (Exception e2) {
                        e2.printStackTrace();
                      }
                    }
                  });
                } catch (Exception e1) {
                  e1.printStackTrace();
                }
              }

              @Override
              public void failed(ContentException e) {
                try {
                  mHandler.post(() -> {
                    if (result != null) {
                      try {
                        result.success(false);
                      } catch (Exception e1) {
                        e1.printStackTrace();
                      }
                    }
                  });
                } catch (Exception e2) {
                  e2.printStackTrace();
                }
              }
            };
            mReaderManager.getTTSManager().removeTTSAudio(ttsGuid, iContentListener);
          }
          break;

        default:
      }

    } catch (Exception e) {
      // Only exceptions thrown synchronously in the switch arrive here, and a null result would
      // throw again.
      result.error("IOException encountered", call.method, e.getMessage());
    }

  }

  /**
   * Builds a ReaderEdition from the "editionJson" map and asks the edition manager to remove it by
   * id. Success and failure both reply true; a non-map argument or a map without an editionguid
   * sends no reply.
   */
  private void handleDeleteEdition(Result result, MethodCall methodCall) {
    try {

      Object editionJson = methodCall.argument("editionJson");
      // Only a HashMap is accepted; any other value, including null, ends the method without a
      // reply.
      if (editionJson instanceof HashMap) {

        ReaderEdition readerEdition = generateEdition((HashMap) editionJson);

        if (readerEdition != null) {
          mReaderManager.getEditionManager().remove(readerEdition.getId(), new IContentManager.IContentListener<ReaderEdition>() {
            @Override
            public void deliverContent(ReaderEdition readerEdition) {
              mHandler.post(() -> {
                if (result != null) {
                  try {
                    result.success(true);
                  } catch (Exception e1) {
                    e1.printStackTrace();
                  }
                }
              });
            }

            @Override
            public void failed(ContentException e) {
              mHandler.post(() -> {
                if (result != null) {
                  try {
                    result.success(true);
                  } catch (Exception e1) {
                    e1.printStackTrace();
                  }
                }
              });
            }
          });
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Accepts either an "editionJson" map or a "pubguid" plus "editionguid" pair. For each it loads
   * the publication config, caches the config's resources, then downloads the edition. It replies
   * true right away, before any download work, and progress arrives later on the per-edition
   * channel.
   */
  private void handleDownloadEdition(Result result, MethodCall methodCall) {
    try {
      Object editionJson = methodCall.argument("editionJson");
      Object publicationId = methodCall.argument("pubguid");
      Object editionId = methodCall.argument("editionguid");

      // editionJson takes priority; when it is present but not a map, nothing starts, yet the
      // reply below is still true.
      if (editionJson != null) {
        if (editionJson instanceof HashMap) {

          ReaderEdition edition = generateEdition((HashMap) editionJson);

          if (edition != null) {

            // Only the map form sends this queued event, which reaches Dart with percent 0 and
            // isIndeterminate true.
            sendEditionDownloadProgress(edition.getEditionGuid(), 0d, PSEditionManager.PSDownloadState.QUEUED);

            // A config failure skips resource caching but still starts the download.
            loadConfigForEditionDownload(edition.getPublicationId(), new IContentManager.IContentListener<PSConfig>() {
              @Override
              public void failed(ContentException e) {
                downloadEdition(edition.getEditionGuid(), edition.getPublicationId());
              }

              @Override
              public void deliverContent(PSConfig psConfig) {
                downloadConfigResources(psConfig, edition.getEditionGuid(), edition.getPublicationId());
              }
            });


          }

        }
      } else if (publicationId != null && editionId != null) {
        // The pair form sends no queued event; its first progress message comes from the SDK.
        loadConfigForEditionDownload(publicationId.toString(), new IContentManager.IContentListener<PSConfig>() {
          @Override
          public void failed(ContentException e) {
            downloadEdition(editionId.toString(), publicationId.toString());
          }

          @Override
          public void deliverContent(PSConfig psConfig) {
            downloadConfigResources(psConfig, editionId.toString(), publicationId.toString());
          }
        });
      }

      // Sent synchronously on every path through the try, even when neither input form matched.
      if (result != null) {
        result.success(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Maps the Dart keys to a new ReaderEdition. It returns null when the map is null, editionguid
   * is missing or empty, or any step throws; for example a non-String value makes its cast fail.
   * The keys read here ("publication", "publicationGuid", "andZipUrl") differ from those the
   * downloads reply writes ("pubname", "pubGUID").
   */
  protected ReaderEdition generateEdition(HashMap params) {
    if (params != null) {
      try {
        String editionGuid = (String) params.get("editionguid");

        if (!TextUtils.isEmpty(editionGuid)) {
          ReaderEdition readerEdition = new ReaderEdition();

          readerEdition.setEditionGuid(editionGuid);

          readerEdition.setPublicationName((String) params.get("publication"));
          readerEdition.setLastModifiedString((String) params.get("lastmodified"));
          readerEdition.setDate((String) params.get("date"));
          readerEdition.setName((String) params.get("name"));
          readerEdition.setUrl((String) params.get("url"));
          readerEdition.setZipUrl((String) params.get("andZipUrl"));
          String isEncrypted = (String) params.get("isencrypted");

          // Set only for a non-empty string. parseBoolean accepts "true" in any case, so "TRUE"
          // gives true and "yes" gives false.
          if (!TextUtils.isEmpty(isEncrypted)) {
            readerEdition.setIsEncrypted(Boolean.parseBoolean(isEncrypted));
          }
          String pages = (String) params.get("pages");

          // Only all-digit strings set the page count, so "24" sets 24 and "24a" is skipped. A
          // digit string longer than int range makes parseInt throw, and the whole method then
          // returns null.
          if (!TextUtils.isEmpty(pages)) {
            if (TextUtils.isDigitsOnly(pages)) {
              readerEdition.setPageCount(Integer.parseInt(pages));
            }

          }

          readerEdition.setPublicationId((String) params.get("publicationGuid"));


          return readerEdition;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }


  /**
   * Caches the config's resources, then starts the download whether caching completes or fails. If
   * cacheConfigResources itself throws, the download is never started.
   */
  private void downloadConfigResources(PSConfig psConfig, String editionId, String publicationId) {

    try {
      mReaderManager.getContentManager().cacheConfigResources(psConfig, new Listeners.CompleteFailedListener() {
        @Override
        public void complete() {
          downloadEdition(editionId, publicationId);
        }

        @Override
        public void failed() {
          downloadEdition(editionId, publicationId);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts the SDK download and reports to Dart on a channel named "Channel" plus editionId, using
   * method "progress" plus editionId. Progress below 100 is forwarded with its state, completion
   * is sent as 100 with SUCCESS, and failure sends percent 100 for ALREADY_DOWNLOADED or -1 for
   * anything else.
   */
  private void downloadEdition(String editionId, String publicationId) {
    try {
      MethodChannel downloadchannel =
              new MethodChannel(registrar.messenger(), "Channel"+ editionId);

      mReaderManager.getEditionManager().get(editionId, publicationId, new IContentManager.IContentProgressListener() {
        @Override
        public void progressUpdate(String articleGuid, int progress, PSEditionManager.PSDownloadState state) {

          // Flutter channel calls must run on the platform thread, so each SDK callback hops to
          // the UI thread first.
          PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {
              // A progress of 100 is not sent here; Dart sees 100 only from deliverContent. For
              // example, 42 is sent as 42.0 because the parameter is a double.
              if (progress != 100) {

                sendEditionDownloadProgress(editionId, progress, state);

              }

              Log.d("Flutter", (double) progress+ "%");
            } catch (Exception exception) {
              exception.printStackTrace();
            }
          });
        }

        @Override
        public void deliverContent(IContent iContent) {
          PSThreadManager.getInstance().submitOnUiThread(() -> {
            try {

              Log.w("DownloadLog","Download complete: " + editionId);
              sendEditionDownloadProgress(editionId, 100d, PSEditionManager.PSDownloadState.SUCCESS);
            } catch (Exception e) {
              e.printStackTrace();
            }
          });
        }

        @Override
        public void failed(ContentException e) {
          // The reason is compared by enum name. These failure maps carry percent and editionguid
          // but no isIndeterminate key.
          if (e.getReason().name().equals("ALREADY_DOWNLOADED")) {
            PSThreadManager.getInstance().submitOnUiThread(() -> {
              try {

                final HashMap<String, Object> updates = new HashMap<String, Object>();
                updates.put("percent", 100);
                updates.put("editionguid", editionId);

                downloadchannel.invokeMethod("progress" + editionId, updates);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            });

          } else {
            PSThreadManager.getInstance().submitOnUiThread(() -> {
              try {
                final HashMap<String, Object> updates = new HashMap<String, Object>();
                updates.put("percent", -1);
                updates.put("editionguid", editionId);

                downloadchannel.invokeMethod("progress" + editionId, updates);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            });
          }


          Log.d("Flutter", "Failed");
          e.printStackTrace();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Sends one progress map to the per-edition channel. A QUEUED state forces percent to 0 and
   * isIndeterminate to true; any other state sends the given percent with isIndeterminate false. A
   * new MethodChannel with the same name and messenger reaches the same Dart handler, so creating
   * one per call is enough.
   */
  private void sendEditionDownloadProgress(String editionId, double progress, PSEditionManager.PSDownloadState state) {
    try {

      boolean isQueued = false;
      HashMap<String, Object> updates = new HashMap<>();
      if (state == PSEditionManager.PSDownloadState.QUEUED) {
        progress = 0d;
        isQueued = true;
      }

      updates.put("percent", progress);
      updates.put("isIndeterminate", isQueued);
      updates.put("editionguid", editionId);

      MethodChannel downloadchannel =
              new MethodChannel(registrar.messenger(), "Channel" + editionId);
      downloadchannel.invokeMethod("progress" + editionId, updates);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets metering, copies the metering options into UserMetering's static fields, applies the
   * URL mask and hands over to findEdition. Any exception here replies through failLoadEdition.
   */
  private void handleLoadEdition(Result result, MethodCall methodCall) {
    try {

      UserMetering.setMyMeteringBoolean(false);

      final String editionId = methodCall.argument("editionguid");
      boolean ttsEnabled = false;
      // A ttsEnabled key present with a null value fails unboxing, and the catch calls
      // failLoadEdition.
      if(methodCall.hasArgument("ttsEnabled")) {
        ttsEnabled = methodCall.argument("ttsEnabled");
      }

      // hasMetering is required: when it is missing, equals throws and the load fails. Only a
      // Boolean true matches, so a string "true" takes the no-metering branch.
      Boolean myBoolean = methodCall.argument("hasMetering").equals(true);

      if (myBoolean) {
        myBoolean = methodCall.argument("hasMetering").equals(true);
        Log.d("MyActivity","METERING INCLUDED");
        UserMetering.hasMetering = methodCall.argument("hasMetering");
        // The metering argument is cast to String before UserMetering parses it.
        String hasMeter = (String) methodCall.argument("metering");
        UserMetering.setHashMap(hasMeter);
        UserMetering.maxPageCount = methodCall.argument("maxPages");
        UserMetering.meteringEnabled = methodCall.argument("meteringEnabled");;

      } else {
        UserMetering.hasMetering = methodCall.argument("hasMetering");
        Log.d("MyActivity","NO METERING");
      }
      // The static urlmask is overwritten on every load, but the sharing manager is updated only
      // for a non-empty mask, so it keeps any earlier mask.
      urlmask = methodCall.argument("urlmask");

      if (!TextUtils.isEmpty(urlmask)) {
        if (mReaderManager.getSharingManager() != null) {
          mReaderManager.getSharingManager().setUrlMask(urlmask);
        }
      }


      Log.d("MyActivity", methodCall.argument("hasMetering").toString());
      Object skipToArticleObject = methodCall.argument("launcharticleview");
      // Accepts a Boolean or a String through toString and parseBoolean: true and "True" give
      // true, while 1 gives false.
      boolean skipToArticles = (skipToArticleObject != null) && Boolean.parseBoolean(skipToArticleObject.toString());

      findEdition(editionId, result, methodCall, skipToArticles, ttsEnabled);
    } catch (Exception e) {
      e.printStackTrace();
      failLoadEdition(result);

    }
  }

  /**
   * Failures reply success(true), the same value as a successful load. When mHandler is null the
   * post throws, and the exception is printed without a reply.
   */
  private void failLoadEdition(Result result) {
    try {
      mHandler.post(() -> {
        if (result != null) {
          try {
            result.success(true);
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fetches the edition by GUID. For article mode it fetches the edition again with the "popup"
   * type, so loadConfig gets the popup content. Either lookup failing replies through
   * failLoadEdition.
   */
  private void findEdition(String editionId, Result result, MethodCall methodCall, boolean skipToArticles, boolean ttsEnabled) {
    try {
      IContentManager.IContentListener<ReaderEdition> readerEditionIContentListener = new IContentManager.IContentListener<ReaderEdition>() {
        @Override
        public void deliverContent(ReaderEdition readerEdition) {
          IContentManager.IContentListener<ReaderEdition> popupEditionListener = new IContentManager.IContentListener<ReaderEdition>() {
            @Override
            public void deliverContent(ReaderEdition readerEdition) {
              loadConfig(readerEdition, result, methodCall, skipToArticles, ttsEnabled);
            }

            @Override
            public void failed(ContentException e) {
              e.printStackTrace();
              failLoadEdition(result);
            }
          };
          if (skipToArticles) {
            //Load the edition's popup content
            mReaderManager.getContentManager().getEdition(readerEdition.getId(), "popup", popupEditionListener);
          } else {
            // Calling the listener directly lets both modes share the same path into loadConfig.
            popupEditionListener.deliverContent(readerEdition);
          }
        }

        @Override
        public void failed(ContentException e) {
          e.printStackTrace();
          failLoadEdition(result);
        }
      };


      mReaderManager.getContentManager().getEdition(editionId, readerEditionIContentListener);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Fetches the edition's remote config and, on delivery, patches it with the call's options,
   * stores it, opens the requested reader and replies true. If the remote fetch fails, the load
   * listener is told and the asset or default config is fed back into this same deliverContent.
   */
  private void loadConfig(ReaderEdition readerEdition, Result result, MethodCall methodCall, boolean skipToArticles, boolean isTTs) {
    try {

      IContentManager.IContentListener<PSConfig> mConfigListener;

      mConfigListener = new IContentManager.IContentListener<PSConfig>() {
        @Override
        public void deliverContent(PSConfig psConfig) {
          IConfigManager mConfigManager = mReaderManager.getConfigManager();


          try {

            //Apply the TTS flag to the toggleTTSDialog header item

            if (psConfig != null) {
              if (psConfig.articles != null) {
                if (psConfig.articles.header != null) {
                  if (psConfig.articles.header.items != null) {
                    if (psConfig.articles.header.items.right != null) {
                      // Only the right-hand article header items are scanned. Each item whose
                      // default-state action name is "toggleTTSDialog" gets its enabled flag set
                      // to isTTs.
                      for (int i = 0; i < psConfig.articles.header.items.right.size(); i++) {

                        PSConfigItem pSConfigItem = psConfig.articles.header.items.right.get(i);

                        if (pSConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT) != null) {
                          if (pSConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT).action != null) {
                              if (pSConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT).action.name != null) {
                                if (pSConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT).action.name.equals("toggleTTSDialog")) {
                                  psConfig.articles.header.items.right.get(i).getState(PSConfigItemState.ITEM_STATE.DEFAULT).enabled  = isTTs;
                                }
                              }
                          }

                        }
                      }
                    }
                  }
                }
              }
            }

          } catch (Exception e) {
            e.printStackTrace();
          }

          boolean allowScreenShot = false;
          // Missing means false. A non-Boolean value fails the cast, the catch prints it and the
          // value stays false.
          if(methodCall.argument("allowScreenshots") != null) {
            try {
              allowScreenShot = (boolean)(methodCall.argument("allowScreenshots"));

              Log.e("allowScreenshots", " - " + allowScreenShot);
              if(allowScreenShot) {
                allowScreenShot = true;
              } else {
                allowScreenShot = false;
              }
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }

          // The screenshot flag can only be applied to a non-null config, but setConfig is called
          // even with null.
          if(psConfig != null) {
            psConfig.setAllowScreenshots(allowScreenShot);
          }
          mConfigManager.setConfig(psConfig);

          // The cast unboxes the argument outside any try in this method, so a missing fixnavbars
          // throws out of deliverContent before any reader opens. A fixed bar layout turns
          // magazine and overlay mode off and passes -999; otherwise both are on and 5000 is
          // passed.
          if ((boolean) methodCall.argument("fixnavbars")) {
            mConfigManager.setReaderMagazineMode(false);
            mConfigManager.setReaderNavbarOverlayMode(false);
            mConfigManager.setReaderAutoHideNavBars(-999);
          } else {
            mConfigManager.setReaderMagazineMode(true);
            mConfigManager.setReaderNavbarOverlayMode(true);
            mConfigManager.setReaderAutoHideNavBars(5000);
          }

          // Same unboxing rule: hideToolbarOnEditionPinchToZoom must be present as a Boolean.
          if ((boolean) methodCall.argument("hideToolbarOnEditionPinchToZoom")) {
            mConfigManager.setReaderAutoHideNavBarsOnPinchToZoom(true);
          } else {
            mConfigManager.setReaderAutoHideNavBarsOnPinchToZoom(false);
          }
          if (methodCall.argument("advert") != null) {
            String adString = (String) methodCall.argument("advert");

            if (!TextUtils.isEmpty(adString)) {
              // The advert JSON is parsed by Gson; malformed JSON throws here, outside any try in
              // this method.
              PSAdvert psAdvert = new Gson().fromJson(adString, PSAdvert.class);

              if (psAdvert != null) {
                mConfigManager.setAdvert(psAdvert);
              }
            }
          }

          String pageID = (String) methodCall.argument("pageId");

          // "page" is required, because toString throws when it is missing.
          String pageToLoad = methodCall.argument("page").toString();


          // With a pageId, the page is looked up in the database and its type chooses the reader:
          // "normal" opens the edition reader and "popup" opens the article reader; any other type
          // opens nothing.
          if (!TextUtils.isEmpty(pageID)) {
            //load specific page

            mReaderManager.getContentManager().getPageFromDb(pageID, new IContentManager.IContentListener<BaseReaderPage>() {
              @Override
              public void deliverContent(BaseReaderPage implementingPage) {
                try {
                  if ("normal".equalsIgnoreCase(implementingPage.getPageType())) {
                    loadEditionReader(pageToLoad, implementingPage.getPageId(), readerEdition, result);
                  } else if ("popup".equalsIgnoreCase(implementingPage.getPageType())) {
                    loadArticleReader(pageToLoad, implementingPage.getPageId(), readerEdition, result);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              @Override
              public void failed(ContentException e) {
                Log.e("ReaderLog", "failed: " + e);

                failLoadEdition(result);
              }
            });
          } else {
            //launch edition

            if (skipToArticles) {
              // In article mode an edition without articles is only logged, and the true reply
              // below is still sent.
              List articleList = readerEdition.getArticles();
              if (articleList != null && !articleList.isEmpty()) {
                loadArticleReader(pageToLoad, pageID, readerEdition, result);
              } else {
                Log.e("ReaderPluginLauncher", "Article list is empty");
              }
            } else {
              loadEditionReader(pageToLoad, pageID, readerEdition, result);
            }
          }

          // Posted as soon as the page lookup or reader launch has started, so the reply does not
          // wait for the reader to open or for the page lookup to finish.
          mHandler.post(() -> {
            if (result != null) {
              try {


                result.success(true);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }

        @Override
        public void failed(ContentException e) {
          if (mReaderLoadListener != null) {
            mReaderLoadListener.failed(e);
          }
          // Holding this listener lets the fallback config go through the same success logic as a
          // remote config.
          IContentManager.IContentListener<PSConfig> configListener = this;
          attemptLoadAssetConfig(readerEdition, null, new IContentManager.IContentListener<PSConfig>() {
            @Override
            public void deliverContent(PSConfig psConfig) {
              configListener.deliverContent(psConfig);
            }

            @Override
            public void failed(ContentException e) {
              failLoadEdition(result);
            }
          });
        }
      };
      // The config endpoint depends on the edition, unlike the download path, which uses the
      // generic endpoint.
      Uri configUri = mReaderManager.getEndpointManager().getConfigEndpoint(readerEdition);
      mReaderManager.getContentManager().getConfig(configUri, mConfigListener);
    } catch (Exception e) {

      e.printStackTrace();
      failLoadEdition(result);
    }
  }

  /**
   * Fetches the generic config for downloads; publicationId is used only on failure, to find an
   * asset config. A delivered config is passed to the caller, and exceptions thrown by the
   * caller's handler are printed here.
   */
  private void loadConfigForEditionDownload(String publicationId, IContentManager.IContentListener<PSConfig> iContentListener) {
    try {
      IContentManager.IContentListener<PSConfig> configListener = new IContentManager.IContentListener<PSConfig>() {
        @Override
        public void deliverContent(PSConfig config) {
          try {
            if (iContentListener != null) {
              iContentListener.deliverContent(config);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void failed(ContentException e) {
          // The caller's listener is passed straight through, so a failed fallback reaches the
          // caller's failed(), which downloads without caching.
          attemptLoadAssetConfig(null, publicationId, iContentListener);
        }
      };

      Uri configUri = mReaderManager.getEndpointManager().getConfigEndpoint();
      mReaderManager.getContentManager().getConfig(configUri, configListener);

    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  /**
   * The first argument is parsed as the page number (non-numeric gives 0) and the second becomes
   * the page id. The reader opens with the popup activity and fragment classes registered in
   * setApiKey, by edition GUID and with no load listener.
   */
  protected void loadArticleReader(String pageId, String articleId, ReaderEdition readerEdition, Result result) {
    try {
      String editionId = readerEdition.getEditionGuid();
      ContentOptions contentOptions = new ContentOptions();
      contentOptions.pageId = articleId;
      try {
        contentOptions.pageNum = Integer.parseInt(pageId);
      } catch (NumberFormatException nfe) {
        contentOptions.pageNum = 0;
      }
      contentOptions.pageType = "popup";
      contentOptions.activityClass = mReaderManager.getClassManager().getPopupClass();
      contentOptions.layoutId = getReaderTarget();
      contentOptions.fragmentClass = mReaderManager.getClassManager().getPopupsClass();
      contentOptions.wasLoadedFromReader = true;

      mReaderManager.loadReader(ctx, editionId, contentOptions, null);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the edition's publication id when an edition is given, otherwise publicationId. A
   * matching bundled asset is loaded by path; when none matches, the SDK's default config is
   * requested.
   */
  private void attemptLoadAssetConfig(ReaderEdition edition, String publicationId, IContentManager.IContentListener<PSConfig> psConfigListener) {
    try {

      String assetPath = null;

      if (edition != null) {
        assetPath = findAssetConfigForEdition(edition.getPublicationId());
      } else {
        assetPath = findAssetConfigForEdition(publicationId);
      }

      if (!TextUtils.isEmpty(assetPath)) {
        mReaderManager.getContentManager().getConfig(assetPath, psConfigListener);
      } else {
        mReaderManager.getContentManager().getConfig(psConfigListener);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  private String findAssetConfigForEdition(String publicationGuid) {
    try {
      String assetToFind = publicationGuid + ".json";
      String assetPathToFind = null;
      String assetPath = "configs";
      String[] assets = ctx.getAssets().list(assetPath);
      if (assets != null) {
        if (assets.length > 0) {
          for (String asset : assets) {
            if (asset.equalsIgnoreCase(assetToFind)) {
              assetPathToFind = "file:///android_asset/" + assetPath + "/" + assetToFind;
              break;
            }
          }
        }
      }

      return assetPathToFind;
    } catch (Exception e) {
      e.printStackTrace();
    }


    return null;
  }

  /**
   * Opens the Flutter edition reader screen with the page number and page id when they are given.
   * A non-numeric page makes parseInt throw, so nothing opens, while loadConfig still replies
   * true. The listener logs the result and forwards failures to mReaderLoadListener.
   */
  protected void loadEditionReader(String pageId, String articleId, ReaderEdition readerEdition, Result result) {
    try {
      ContentOptions contentOptions = new ContentOptions();
      if (!TextUtils.isEmpty(pageId)) {
        contentOptions.pageNum = Integer.parseInt(pageId);
      }
      if (!TextUtils.isEmpty(articleId)) {
        contentOptions.pageId = articleId;
      }
      // These classes are set directly instead of being read from the class manager, unlike
      // loadArticleReader.
      contentOptions.activityClass = FlutterReaderContainerActivity.class;
      contentOptions.fragmentClass = FlutterEditionReader.class;
      contentOptions.layoutId = getReaderTarget();
      ReaderLoadListener readerListener = new ReaderLoadListener() {
        @Override
        public void loaded() {
          Log.e("ReaderLog", "loadedition - loaded");

        }

        @Override
        public void failed(ContentException e) {
          Log.e("ReaderLog", "loadedition - failed: " + e);
          if (mReaderLoadListener != null) {
            mReaderLoadListener.failed(e);
          }
        }
      };
      mReaderManager.loadReader(ctx, readerEdition, contentOptions, readerListener);
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * Walks the edition GUIDs one async lookup at a time. Each callback appends the edition and
   * calls this method again until the stack is empty. Then it builds one map per bookmarked page
   * whose edition was found, in page-list order, so pages whose edition lookup failed are left out
   * of the reply.
   */
  protected void handleBookmarkRequest(Result result) {
    try {
      if (mEditionsToGet.size() > 0) {
        String editionGuid = mEditionsToGet.pop();
        mReaderManager.getContentManager().getEdition(editionGuid, new IContentManager.IContentListener<ReaderEdition>() {
          @Override
          public void deliverContent(ReaderEdition readerEdition) {
            try {
              // A null edition, or a list that has not been set, stops the walk at this point.
              if (readerEdition != null && mBookmarkEditions != null) {
                mBookmarkEditions.add(readerEdition);
                handleBookmarkRequest(result);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          @Override
          public void failed(ContentException e) {
            //silently handle error
            handleBookmarkRequest(result);
          }
        });
      } else {
        List<Map<String, Object>> bookmarkList = new ArrayList<>();
        ReaderEdition currentEdition = null;
        // Each page is matched to its edition by a linear search of the fetched editions.
        for (BaseReaderPage readerPage : mBookmarkedPages) {
          if (readerPage != null) {
            currentEdition = null;
            String guid = readerPage.getEditionGuid();
            for (ReaderEdition edition : mBookmarkEditions) {
              if (edition.getEditionGuid().equals(guid)) {
                currentEdition = edition;
                break;
              }
            }
            if (currentEdition != null) {
              Map<String, Object> bookmarkEntryMap = new HashMap<>();
              bookmarkEntryMap.put("editionguid", currentEdition.getEditionGuid());
              bookmarkEntryMap.put("pubname", currentEdition.getPublicationName());
              bookmarkEntryMap.put("pubGUID", currentEdition.getPublicationId());
              bookmarkEntryMap.put("lastmodified", currentEdition.getLastModifiedString());
              bookmarkEntryMap.put("isencrypted", "");
              // Popup pages are article bookmarks: "date" holds the edition name and "name" the
              // page name. Other pages are replica bookmarks with the edition's date and name.
              if ("popup".equalsIgnoreCase(readerPage.getPageType())) {
                bookmarkEntryMap.put("date", currentEdition.getName());
                bookmarkEntryMap.put("name", readerPage.getName());
                bookmarkEntryMap.put("type", "article");
              } else {
                bookmarkEntryMap.put("date", currentEdition.getDate());
                bookmarkEntryMap.put("name", currentEdition.getName());
                bookmarkEntryMap.put("type", "replica");
              }
              // The page thumbnail is used when present; otherwise the page-JPG endpoint for the
              // iOS page id is used, and with neither the entry has no url key.
              if (readerPage instanceof ReaderPage) {
                String thumbUrl = ((ReaderPage) readerPage).getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbUrl)) {
                  bookmarkEntryMap.put("url", thumbUrl);
                }
              }
              if (!bookmarkEntryMap.containsKey("url")) {
                if (!TextUtils.isEmpty(readerPage.getIosPid())) {
                  bookmarkEntryMap.put("url", mReaderManager.getEndpointManager().getPageJpgEndpoint(readerPage.getIosPid()).toString());
                }
              }

              bookmarkEntryMap.put("pageNum", readerPage.getPageNum());
              bookmarkEntryMap.put("pageId", readerPage.getPageId());

              bookmarkList.add(bookmarkEntryMap);
            }
          }
        }
        // The final list is posted through mHandler, like the other bookmark replies.
        mHandler.post(() -> {
          if (result != null) {
            try {
              result.success(bookmarkList);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Layout id of the container both reader launches use; as a protected method a subclass can
   * return a different target.
   */
  protected int getReaderTarget() {
    return R.id.reader_fragment_target;
  }
}
