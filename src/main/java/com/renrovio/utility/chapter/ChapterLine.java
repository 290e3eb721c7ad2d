/*
 * Pairs one line of chapter text with its word count, both set together by the only constructor
 * and changeable later through setters.
 */
package com.renrovio.utility.chapter;

public class ChapterLine{
    public String getLinecontent() {
        return linecontent;
    }

    public void setLinecontent(String linecontent) {
        this.linecontent = linecontent;
    }

    public Integer getLinewordcnt() {
        return linewordcnt;
    }

    public void setLinewordcnt(Integer linewordcnt) {
        this.linewordcnt = linewordcnt;
    }
    private String linecontent = "";
    private Integer linewordcnt = 0;
    /**
     * The int count is boxed into the Integer field.
     */
    public ChapterLine(String mlinecontent, int mlinewordcnt){
        this.linecontent = mlinecontent;
        this.linewordcnt = mlinewordcnt;
    }

}
