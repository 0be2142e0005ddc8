/*
 * Orders MyListItemObject entries by date, newest first, parsing each item's date string with the
 * format given to the constructor or with yyyy-MM-dd HH:mm:ss when none is set;
 * ListUtils.sortMyList uses it to order pooled task items.
 */
package kd.bos.workflow.task.mobile.eas.utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.task.mobile.api.model.MyListItemObject;

public class MyListSortUtil implements Comparator<Object>, Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Logs under the ListUtils category, so parse warnings appear among ListUtils messages.
	 */
	private static final Log LOGGER = LogFactory.getLog(ListUtils.class);
	private SimpleDateFormat simpleDateFormat;
	
	public MyListSortUtil() {
	}

	public MyListSortUtil(SimpleDateFormat simpleDateFormat) {
		this.simpleDateFormat = simpleDateFormat;
	}

	@Override
	public int compare(Object o1, Object o2) {
		MyListItemObject item1 = (MyListItemObject) o1;
        MyListItemObject item2 = (MyListItemObject) o2;
		 
        int flag = 0;
         //按照时间降序
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(simpleDateFormat!=null) {
        	sdf = simpleDateFormat;
        }
        
        
        Date date1 = new Date();
        Date date2 = date1;
        // Each date is parsed on its own; one that fails keeps the one time at which the comparison
        // started.
        try {
            date1 = sdf.parse(item1.getDate());
        } catch (ParseException e) {
        	LOGGER.warn(e.getMessage(),e);
        }
        try {
            date2 = sdf.parse(item2.getDate());
        } catch (ParseException e) {
        	LOGGER.warn(e.getMessage(),e);
        }

        // Comparing date2 to date1 reverses natural order: when item2 is later the result is
        // positive and item1 sorts after it. An unparseable date counts as the current time, ahead
        // of every past date.
        flag = date2.compareTo(date1);
        
        return flag;
	}
}
