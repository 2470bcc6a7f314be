/*
 * Runs reader JSON test files through PSParserManager with ConfigParser, ReaderEditionParser and
 * TTSDataParser, then checks the parsed objects. feed() builds a Feed as downloaded content
 * arrives, with an id, a URL and the file text. The config tests hand the parsed PSConfig to a
 * PSConfigManager, whose getters are what the app reads. Other tests put an edition into a Bundle,
 * round-trip ByteContent through a Parcel, and require broken edition input to parse to null.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.sollario.reader_sdk.component.config.PSConfigManager;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState.ITEM_STATE;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.parser.IParserManager;
import com.sollario.reader_sdk.component.parser.PSParserManager;
import com.sollario.reader_sdk.component.parser.config.ConfigParser;
import com.sollario.reader_sdk.component.parser.content.ReaderEditionParser;
import com.sollario.reader_sdk.component.text_to_speech.TTSDataParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The publication config and edition feeds (stubs/data/reader) read as the content manager reads them. */
@RunWith(RobolectricTestRunner.class)
public class ReaderParsersTest {

    private final IParserManager mParserManager = new PSParserManager();

    /**
     * The file is read as UTF-8 from a path relative to the working directory. The URL set here is
     * the one a parsed edition later reports as its own.
     */
    private Feed feed(String id, String file) throws Exception {
        Feed feed = new Feed();
        feed.setId(id);
        feed.setUrl("http://127.0.0.1:8089/reader/" + file);
        feed.setContent(new String(Files.readAllBytes(Paths.get("stubs/data/reader", file)), "UTF-8"));
        return feed;
    }

    @Test
    public void configParsesAndConfigManagerAnswersFromIt() throws Exception {
        // parse takes the parser, the raw text and a third argument, passed as null in every call
        // here.
        PSConfig config = (PSConfig) mParserManager.parse(new ConfigParser(), feed(null, "config.json").getContent(), null);

        // the plugin path: no default item state was set
        PSConfigManager configManager = new PSConfigManager();
        configManager.setConfig(config);

        // Background colour, magazine mode, unique id and screenshot permission are read straight
        // from the parsed config.
        assertEquals("#102030", configManager.getReaderBackgroundColor());
        assertTrue(configManager.getReaderMagazineMode());
        assertEquals("pub-daily", configManager.getUniqueId());
        assertTrue(configManager.allowScreenshots());
        assertEquals(8, configManager.getReaderNavBarHeaderRadius().topLeft);
        assertEquals("openBookmarks", configManager.getMenuItems().get(0).getState(ITEM_STATE.DEFAULT).action.name);

        // The first item on the right side of the reader nav bar.
        PSConfigItem share = configManager.getReaderNavBarItems().right.get(0);
        PSConfigItemState shareDefault = share.getState(ITEM_STATE.DEFAULT);
        // Default state: the text colour is the item's own, the background is filled from the
        // config's defaults, and the font size is 14.
        assertEquals(0xFFFF0000, shareDefault.textColor);
        assertEquals(0xFF000000, shareDefault.backgroundColor);   // from the config's defaults
        assertEquals(14, shareDefault.fontSize);
        // The active state has its own tint and action, and takes its text colour from the default
        // state.
        PSConfigItemState shareActive = share.getState(ITEM_STATE.ACTIVE);
        assertEquals(0xFF00FF00, shareActive.tintColor);
        assertEquals(0xFFFF0000, shareActive.textColor);          // from its default state
        assertEquals("shareEdition", shareActive.action.name);
        // The reader bar has no middle items, which gives null rather than an empty list.
        assertNull(configManager.getReaderNavBarItems().middle);

        assertEquals("toggleTTSDialog", configManager.getArticleNavBarItems().right.get(0).getState(ITEM_STATE.DEFAULT).action.name);
    }

    @Test
    public void configWithoutAReaderSectionHasNoReaderBarsOrMenu() {
        PSConfigManager configManager = new PSConfigManager();
        // A minimal config holding only showToasts.
        configManager.setConfig((PSConfig) mParserManager.parse(new ConfigParser(), "{\"showToasts\": true}", null));

        // The nav bar config object still exists, but without a reader section its items are null
        // and the menu is an empty list.
        assertNotNull(configManager.getReaderNavBarConfig());
        assertNull(configManager.getReaderNavBarItems());
        assertTrue(configManager.getMenuItems().isEmpty());
    }

    @Test
    public void editionFeedParsesIntoPagesAndSections() throws Exception {
        Feed feed = feed("ed-20240201", "edition.json");
        // The parser takes the feed for the edition's id and URL, so the edition's URL equals the
        // feed's.
        ReaderEdition edition = (ReaderEdition) mParserManager.parse(new ReaderEditionParser(feed), feed.getContent(), null);

        assertEquals("ed-20240201", edition.getEditionGuid());
        assertEquals("pub-daily", edition.getPublicationId());
        assertEquals(feed.getUrl(), edition.getUrl());
        assertEquals(2, edition.getPageCount());
        // The second page's id joins the edition guid with -p2, and the page carries both the
        // edition and publication ids.
        ReaderPage page = (ReaderPage) edition.getPages().get(1);
        assertEquals("ed-20240201-p2", page.getPageId());
        assertEquals("ed-20240201", page.getEditionGuid());
        assertEquals("pub-daily", page.getPubGuid());
        assertEquals("normal", page.getPageType());
        assertEquals(2, page.getPageNum());
        // Sections are looked up by page index: index 0 is News and index 1 is Sport.
        assertEquals("Sport", edition.getSectionForIndex(1).name);
        assertEquals("News", edition.getSectionForIndex(0).name);
    }

    @Test
    public void contentParcelsAndTakesOverOnlyWhatItLacks() throws Exception {
        Feed feed = feed("ed-20240202", "edition-missing-page.json");
        ReaderEdition edition = (ReaderEdition) mParserManager.parse(new ReaderEditionParser(feed), feed.getContent(), null);
        assertNull(edition.getSectionForIndex(0));   // its feed has no sections
        Bundle bundle = new Bundle();
        bundle.putParcelable("edition", edition);
        // A parcelled edition must carry no file descriptors.
        assertFalse(bundle.hasFileDescriptors());

        // addContent with another feed fills only what the edition lacks. The edition keeps its
        // URL and display name and takes pdf as its content type.
        Feed elsewhere = new Feed();
        elsewhere.setUrl("http://127.0.0.1:8089/reader/elsewhere");
        elsewhere.setDisplayName("Elsewhere");
        elsewhere.setContentType("pdf");
        edition.addContent(elsewhere);
        assertEquals(feed.getUrl(), edition.getUrl());
        assertEquals("Friday 2 February 2024", edition.getDisplayName());
        assertEquals("pdf", edition.getContentType());

        ByteContent bytes = new ByteContent();
        bytes.setContent(new byte[]{1, 2, 3});
        // The parcel is written, then rewound to position 0 before reading, or createFromParcel
        // would start reading at the end of the written data.
        Parcel parcel = Parcel.obtain();
        bytes.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new byte[]{1, 2, 3}, ByteContent.CREATOR.createFromParcel(parcel).getContent());
        parcel.recycle();
    }

    @Test
    public void articleTextForSpeechEndsAtAnImageTagLeftOpen() throws Exception {
        // The img tag is never closed with >, so everything after it is malformed. Text extraction
        // has to stop there and keep the two paragraphs.
        String article = "<html><body><p>First</p><p>Second</p><img src=\"a.jpg\"</body></html>";
        assertEquals(List.of("First", "Second"),
                CompletableFuture.supplyAsync(() -> TTSDataParser.parseBodyContentAsText(article)).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void brokenEditionFeedIsNotAnEdition() throws Exception {
        Feed feed = feed("ed-20240201", "edition.json");
        // Cut just before the pages key, which leaves unfinished JSON.
        String broken = feed.getContent().substring(0, feed.getContent().indexOf("\"pages\""));

        assertNull(mParserManager.parse(new ReaderEditionParser(feed), broken, null));
        // Valid JSON holding only a guid and no pages also parses to null.
        assertNull(mParserManager.parse(new ReaderEditionParser(feed), "{\"guid\": \"ed-20240201\"}", null));
    }
}
