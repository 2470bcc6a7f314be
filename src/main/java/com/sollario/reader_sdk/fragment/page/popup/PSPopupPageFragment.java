package com.sollario.reader_sdk.fragment.page.popup;

/**
 * An article of the article reader.
 */
public class PSPopupPageFragment extends PopupPageFragment {
}
