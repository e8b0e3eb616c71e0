/*
 * Groups the outputs of the category, page index and news list parsers with a zip file and any
 * exception raised while producing them.
 */
package com.raltavik.am730.parser;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class PreloadResult implements Serializable{
    public ArrayList<CategoryContentParser.CategoryCompact> categories;
    public File categoriesZipFile;
    public ArrayList<NewsPaperIndexParser.News.NewsIndex> pageIndexes;
    public MobileNewsListParser.NewsList.CPDate todayFiles;
    public Exception exception;
}
