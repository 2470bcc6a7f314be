package com.sollario.reader_sdk.component.parser;

public class PSParserManager implements IParserManager {

    /**
     * A parser that has no parser manager yet (made before the ReaderManager had one)
     * runs its inner parsers through this one.
     */
    @Override
    public Object parse(IParser<?> pParser, Object pInput, Integer pPageNum) {
        try {
            if (pParser instanceof BasicParser && ((BasicParser<?>) pParser).getParserManager() == null) {
                ((BasicParser<?>) pParser).setParserManager(this);
            }
            if (pPageNum == null) {
                return pParser.parse(pInput);
            }
            return pParser.parse(pInput, pPageNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
