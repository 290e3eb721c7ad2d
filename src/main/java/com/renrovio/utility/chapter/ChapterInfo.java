/*
 * Holds one chapter of a book as a serializable bean: the book and chapter ids, a sort position,
 * the chapter name, its text and a word count, each with a getter and setter.
 */
package com.renrovio.utility.chapter;

import java.io.Serializable;

/**
 * 章节信息结构类
 */
public class ChapterInfo implements Serializable{

    public String getChaptername() {
        return chaptername;
    }

    public void setChaptername(String chaptername) {
        this.chaptername = chaptername;
    }

    private String bookid = "";

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getChapterid() {
        return chapterid;
    }

    public void setChapterid(String chapterid) {
        this.chapterid = chapterid;
    }

    public int getSortorder() {
        return sortorder;
    }

    public void setSortorder(int sortorder) {
        this.sortorder = sortorder;
    }
    private String chapterid = "";
    private int sortorder = 0;

    private String chaptername;
    private String chaptercontent;//章节内容

    public String getChaptercontent() {
        return chaptercontent;
    }

    public void setChaptercontent(String chaptercontent) {
        this.chaptercontent = chaptercontent;
    }

    public int getWordcnt() {
        return wordcnt;
    }

    public void setWordcnt(int wordcnt) {
        this.wordcnt = wordcnt;
    }
    /**
     * wordcnt is public as well as exposed through accessors; it stays 0 unless the three-argument
     * constructor or the setter assigns it, since nothing here counts the words in the content.
     */
    public int wordcnt= 0;
    public ChapterInfo() {
    }
    /**
     * Under these constructors bookid and chapterid keep their empty-string defaults and sortorder
     * stays 0; the no-argument one leaves the name and content null.
     */
    public ChapterInfo(String chaptername, String chaptercontent) {
        this.chaptername = chaptername;
        this.chaptercontent = chaptercontent;
    }
    public ChapterInfo(String chaptername, String chaptercontent, int wordcnt) {
        this.chaptername = chaptername;
        this.chaptercontent = chaptercontent;
        this.wordcnt = wordcnt;
    }
}
