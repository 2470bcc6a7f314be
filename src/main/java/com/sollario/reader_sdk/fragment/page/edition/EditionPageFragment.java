package com.sollario.reader_sdk.fragment.page.edition;

import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.OverlayLoaderPdf;
import com.sollario.reader_sdk.fragment.page.PageFragment;

/**
 * A page of an edition, with its overlays (links, articles, media) on it.
 */
public abstract class EditionPageFragment extends PageFragment {

    /**
     * Puts the page's overlays on it.
     */
    public abstract void loadOverlays();

    public abstract OverlayLoaderPdf getOverlayLoader();

    /**
     * @return TRUE if this fragment shows two pages side by side
     */
    public boolean isDoublePageSpread() {
        return mContent instanceof PageGroup && ((PageGroup) mContent).isDualPage();
    }
}
