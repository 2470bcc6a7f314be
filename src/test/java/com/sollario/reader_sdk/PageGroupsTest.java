/*
 * Checks PageGroups, which is built from numbered ReaderPages plus two flags that these tests use
 * to turn spreads on or off and to choose right-to-left order. The tests cover how pages are
 * grouped, how page numbers map to group indexes, and how setPage replaces a page matched by its
 * id.
 */
package com.sollario.reader_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the reader arranges an edition's pages: single pages, or spreads read left or right first. */
@RunWith(RobolectricTestRunner.class)
public class PageGroupsTest {

    /**
     * Ids run p1 to pN and page numbers 1 to N, so a page's id and number always match.
     */
    private static List<ReaderPage> pages(int count) {
        List<ReaderPage> pages = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            ReaderPage page = new ReaderPage();
            page.setId("p" + i);
            page.setPageNum(i);
            pages.add(page);
        }
        return pages;
    }

    @Test
    public void spreadsKeepFirstAndLastPagesAlone() {
        // Four pages with spreads give p1 alone, then p2 with p3, then p4 alone: three groups. A
        // spread's id joins its two page ids.
        PageGroups groups = new PageGroups(pages(4), true, false);

        assertEquals(3, groups.size());
        assertFalse(groups.get(0).isDualPage());
        PageGroup spread = groups.get(1);
        assertTrue(spread.isDualPage());
        assertEquals("p2", spread.getLeft().getId());
        assertEquals("p2p3", spread.getId());
        // Page 3 sits in the spread at index 1, and page 4 in the last group at index 2.
        assertEquals(1, groups.getIndexForPnum(3));
        assertEquals(2, groups.getIndexForPnum(4));
        // With spreads off, each page gets a group of its own.
        assertEquals(4, new PageGroups(pages(4), false, false).size());
    }

    @Test
    public void rightToLeftSpreadsStillListPagesInReadingOrder() {
        PageGroups groups = new PageGroups(pages(5), true, true);

        // Right to left, the spread of pages 2 and 3 puts p3 on the left, while getPageList still
        // yields the pages in number order.
        assertEquals("p3", groups.get(1).getLeft().getId());
        assertEquals("p2", groups.get(1).getRight().getId());
        List<String> ids = new ArrayList<>();
        for (BaseReaderPage page : groups.getPageList()) ids.add(page.getId());
        assertEquals("[p1, p2, p3, p4, p5]", ids.toString());

        // A fresh page with id p4, bookmarked. setPage returns the index of the group that holds
        // it, 2 here, and getPageById then returns that same object.
        ReaderPage updated = pages(4).get(3);
        updated.setIsBookmarked(true);
        assertEquals(2, groups.setPage(updated));
        assertSame(updated, groups.getPageById("p4"));
        // No group holds p6, so setPage returns -1.
        assertEquals(-1, groups.setPage(pages(6).get(5)));
    }
}
