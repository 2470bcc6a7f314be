package com.sollario.reader_sdk.component.parser;

/**
 * Runs parsers for the reader.
 */
public interface IParserManager {

    /**
     * Parses the input with the given parser.
     *
     * @param pPageNum the page the input belongs to, or null if it is not a page's
     * @return the parsed object, or null if it could not be parsed
     */
    Object parse(IParser<?> pParser, Object pInput, Integer pPageNum);
}
