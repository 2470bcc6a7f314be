/*
 * Base class for typed parsers that turns a raw input into root fields which subclasses then read.
 * The constructor pulls the parser, config and endpoint managers from the ReaderManager singleton.
 * Each subclass overrides parse(Object), first calls super.parse so that mRootJson, mRootArray or
 * mXmlString is filled, and then builds mResult from it. Because the roots and the result are
 * instance fields, one instance holds the state of the parse it is running.
 */
package com.sollario.reader_sdk.component.parser;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.config.IConfigManager;
import com.sollario.reader_sdk.component.downloads2.IEndpointManager;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BasicParser<T> implements IParser<T> {

    /* -------------------------------------
     *              Variables
     * -------------------------------------
     */

    /**
     * The result of the parse
     */
    public T mResult;

    /**
     * If parsing json, this is the root json object
     */
    public JSONObject mRootJson;
    /**
     * If parsing json, this is the root json array
     */
    public JSONArray mRootArray;

    public String mXmlString;

    public boolean mParsingXML = false;

    /**
     * A default object
     */
    protected T mDefault;

    protected IParserManager mParserManager;

    protected IConfigManager mConfigManager;

    protected IEndpointManager mEndpointManager;

    protected ReaderManager mReaderManager;

    /* -------------------------------------
     *             Init
     * -------------------------------------
     */
    public BasicParser() {
        // Any failure while getting the singleton or its managers is only printed, leaving the
        // manager fields null; the setters below can supply them afterwards.
        try {
            mReaderManager = ReaderManager.getInstance();
            mParserManager = mReaderManager.getParserManager();
            mConfigManager = mReaderManager.getConfigManager();
            mEndpointManager = mReaderManager.getEndpointManager();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* -------------------------------------
     *           Get/Set
     * -------------------------------------
     */

    public IParserManager getParserManager() {
        return mParserManager;
    }

    /**
     * Set the parser manager
     *
     * @param pParserManager
     */
    public void setParserManager(IParserManager pParserManager) {
        mParserManager = pParserManager;
    }

    public IConfigManager getConfigManager() {
        return mConfigManager;
    }

    public void setConfigManager(IConfigManager pConfigManager) {
        mConfigManager = pConfigManager;
    }

    /* -------------------------------------
     *           Parsing
     * -------------------------------------
     */

    @Override
    public T parse(Object pReaderStream) {
        // Passes -1 as the page number; the base implementation never reads that argument.
        return parse(pReaderStream, -1);
    }

    @Override
    public T parse(Object pReaderStream, int pPageNum) {
        try {

            // Clears the roots and the result so nothing from a previous call on the same instance
            // is read by mistake.
            mRootJson = null;
            mRootArray = null;
            mResult = null;

            if (pReaderStream instanceof JSONObject) {
                mRootJson = (JSONObject) pReaderStream;
            } else if (pReaderStream instanceof String) {

                String reader = (String) pReaderStream;
                // A string is classified only by its first character, with no trimming; " {...}"
                // with a leading space matches none of the three branches.
                if (reader.startsWith("{")) {
                    // Malformed JSON makes this constructor throw; the exception is caught below,
                    // and the root stays null.
                    mRootJson = new JSONObject(reader);
                } else if (reader.startsWith("[")) {
                    mRootArray = new JSONArray(reader);
                } else if (reader.startsWith("<")) {
                    // XML is only recorded here; turning mXmlString into a result is left to the
                    // subclass.
                    mParsingXML = true;
                    mXmlString = (String) pReaderStream;
                }

            } else if (pReaderStream instanceof JSONArray) {
                mRootArray = (JSONArray) pReaderStream;
            }

            // Raises an exception when no root was set, for example on null input or an
            // unsupported type, so the catch below prints it instead of returning silently.
            if (mRootJson == null && mRootArray == null && mXmlString == null) {
                throw new NullPointerException();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // mResult was set to null above and nothing here assigns it again, so the base method
        // always returns null and subclasses build the real result.
        return mResult;
    }

    @Override
    public void setDefault(T pDefault) {
        // Stored for subclasses to use; none of the parsers shown here read it.
        mDefault = pDefault;
    }

}
