/*
 * Converts between Date and a UTC string in the pattern yyyy-MM-dd HH:mm:ss.SSSZ. A null Date
 * formats to null, and null or unparseable text parses to null.
 */
package com.ixmeria.temppal.event;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    public static String format(Date date){
        if (date == null){
            return  null;
        }
        // A fresh SimpleDateFormat per call means no instance, which is not thread-safe, is shared
        // across threads; Z writes the offset, which with UTC is +0000.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        df.setTimeZone(utcZone);
        return df.format(date);
    }
    public static Date parse(String formattedDate){
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            df.setTimeZone(utcZone);
            return df.parse(formattedDate);
        } catch (ParseException e) {
            return  null;
        } catch (NullPointerException e){
            // A null formattedDate surfaces as NullPointerException from parse and is mapped to
            // null like a ParseException.
            return  null;
        }
    }
}
