/*
 * Holds the parameters handed from one step to the next: a target PBObject and PBQuery, result and
 * date lists, file handles, an error code, a date string, and the year, month and day with the
 * calendar views being worked on. Every field starts as null, zero or false, and the copy
 * constructor copies them field by field.
 */
package com.zenvitec.palu;

import com.zenvitec.palu.passbase.PBFile;
import com.zenvitec.palu.passbase.PBObject;
import com.zenvitec.palu.passbase.PBQuery;

import java.util.ArrayList;

// 受け渡し用のパラメータを保持する。
public class CXPassData {

    PBObject object;
    ArrayList<PBObject> resultList;
    ArrayList dateList;
    int error;
    String root;
    PBFile image;
    PBFile data;
    String ndata;
    PBFile background;
    Object bgData;
    String targetFile;
    PBQuery query;
    String date;
    boolean inRefresh;

    /**
     * Year, month and day of the cell in question, kept apart from the date string; they stay 0
     * until something assigns them.
     */
    int year;
    int month;
    int day;
    DailyView cellView;
    CalendarLayout calendarView;

    /**
     * calendarView is not assigned here, but as an object field it starts as null like the others.
     */
    public CXPassData()
    {
        object = null;
        resultList = null;
        dateList = null;
        error = 0;
        root = null;
        image = null;
        data = null;
        ndata = null;
        background = null;
        bgData = null;
        targetFile = null;
        query = null;
        date = null;
        inRefresh = false;

        year = 0;
        month = 0;
        day = 0;
        cellView = null;
    }

    // コピーコンストラクタ
    public CXPassData(CXPassData src)
    {
        object = src.object;
        // Each list is copied into a new ArrayList, so the copy can add or remove entries without
        // changing the source. The elements themselves are shared, and a null list stays null.
        if( src.resultList != null ) {
            resultList = new ArrayList<PBObject>();
            resultList.addAll(src.resultList);
        }
        if( src.dateList != null ) {
            dateList = new ArrayList();
            dateList.addAll(src.dateList);
        }
        // All other fields are copied as references, so the copy and the source point at the same
        // PBObject, files, query and views.
        error = src.error;
        root = src.root;
        image = src.image;
        data = src.data;
        ndata = src.ndata;
        background = src.background;
        bgData = src.bgData;
        targetFile = src.targetFile;
        query = src.query;
        date = src.date;
        inRefresh = src.inRefresh;

        year = src.year;
        month = src.month;
        day = src.day;
        cellView = src.cellView;
        calendarView = src.calendarView;
    }
}
