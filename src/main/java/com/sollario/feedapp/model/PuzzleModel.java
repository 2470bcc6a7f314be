/*
 * Gson-mapped display settings for one puzzle: the nested Puzzle, its position, colours for the
 * toolbar and bottom bar, and the palette and font names. The accessors only read and write the
 * fields; paletteName has a getter but no setter.
 */
package com.sollario.feedapp.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PuzzleModel implements Serializable {
    @SerializedName("puzzle")
    private Puzzle puzzle;
    /**
     * This is an int, so it is 0 when the JSON omits "position".
     */
    @SerializedName("position")
    private int position;
    /**
     * Colour values are kept as raw strings; nothing here parses or checks them.
     */
    @SerializedName("toolbarColor")
    private String toolbarColor;

    @SerializedName("paletteName")
    private String paletteName;
    @SerializedName("toolbarIconColor")
    private String toolbarIconColor;

    @SerializedName("bottombarColor")
    private String bottombarColor;

    @SerializedName("bottombarIconColor")
    private String bottombarIconColor;

    private String fontName;
    /**
     * The Puzzle object is held by reference: setPuzzle replaces it and getPuzzle returns that
     * same object.
     */
    @SerializedName("puzzle")
    public Puzzle getPuzzle() {
        return puzzle;
    }

    @SerializedName("paletteName")
    public String getPaletteName(){return paletteName;}

    @SerializedName("puzzle")
    public void setPuzzle(Puzzle puzzle) {
        this.puzzle = puzzle;
    }
    @SerializedName("position")
    public int getPosition(){return position;}

    @SerializedName("position")
    public void setPosition(int position){ this.position = position;}

    @SerializedName("toolbarColor")
    public void setToolbarColor(String toolbarColor){ this.toolbarColor = toolbarColor;}

    @SerializedName("toolbarColor")
    public String getToolbarColor(){ return toolbarColor;}

    @SerializedName("toolbarIconColor")
    public void setToolbarIconColor(String toolbarIconColor){ this.toolbarIconColor = toolbarIconColor;}

    @SerializedName("toolbarIconColor")
    public String getToolbarIconColor(){ return toolbarIconColor;}

    /**
     * Plain accessors with no annotation, matching the unannotated field.
     */
    public void setFontName(String fontName) {this.fontName = fontName; }

    public String getFontName(){ return fontName;}

    @SerializedName("bottombarColor")
    public String getBottombarColor(){
        return bottombarColor;
    }

    @SerializedName("bottombarIconColor")
    public String getBottombarIconColor(){
        return bottombarIconColor;
    }

    @SerializedName("bottombarColor")
    public void setBottombarColor(String bottombarColor){ this.bottombarColor = bottombarColor;}
    @SerializedName("bottombarIconColor")
    public void setBottombarIconColor(String bottombarIconColor){
        this.bottombarIconColor = bottombarIconColor;
    }
}
