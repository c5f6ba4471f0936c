/*
 * Posts settings-change events through EventAdmin under topics beginning with "weldero/". Each
 * event carries exactly one property: the Locale object under "locale", the pattern string under
 * "date.format", or the record count under "page.records". Each send is logged at info level when
 * a LogService was supplied; when it is null, the event is still posted.
 */
package org.weldero.settings;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.weldero.widgets.constants.IWidgetsConstants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

public class SettingsEventPublisher implements IWidgetsConstants { 
	
	private final EventAdmin admin;
	private LogService logService;
	
    /**
     * Topic names that handlers must subscribe to in order to receive these changes.
     */
    private final String EVENT_locale = "weldero/LocaleEvent";
    private final String EVENT_dateformat = "weldero/DateFormatEvent";
    private final String EVENT_pagerecords = "weldero/PageRecordsEvent";
    private final String KEY_locale = "locale";
    /**
     * The topic fills the %s and the value is appended after it, e.g. "send
     * 'weldero/DateFormatEvent' : yyyy-MM-dd".
     */
    private final String LOG_message = "send '%s' : ";
    
    public SettingsEventPublisher(EventAdmin admin, LogService logService) {
        this.admin = admin;
        this.logService = logService;
    }
    
    /**
     * send LocaleEvent
     * @param locale
     */
    public void sendLocaleEvent(Locale locale) {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        // Hashtable rejects null values, so the locale must be non-null, as it must be again for
        // getDisplayLanguage below.
        dict.put(KEY_locale, locale);
        Event event = new Event(EVENT_locale, dict);        
        // postEvent delivers asynchronously, so handlers may run after this method returns.
        admin.postEvent(event);
        if (logService != null) {
            // getDisplayLanguage names the language in the JVM default locale, so the logged text
            // depends on that setting.
            logService.log(LogService.LOG_INFO, String.format(LOG_message, EVENT_locale) + locale.getDisplayLanguage());
        }
    }
    
    /**
     * send DateFormatEvent
     * @param date_format
     */
    public void sendDateFormatEvent(String date_format) {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        dict.put("date.format", date_format);
        Event event = new Event(EVENT_dateformat, dict);
        admin.postEvent(event);
        if (logService != null) {
            logService.log(LogService.LOG_INFO, String.format(LOG_message, EVENT_dateformat) + date_format);
        }
    }
    
    /**
     * send PageRecordsEvent
     * @param page_record
     */
    public void sendPageRecordsEvent(int page_record) {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        // The int is autoboxed, so handlers receive an Integer under "page.records".
        dict.put("page.records", page_record);
        Event event = new Event(EVENT_pagerecords, dict);
        admin.postEvent(event);
        if (logService != null) {
            logService.log(LogService.LOG_INFO, String.format(LOG_message, EVENT_pagerecords) + String.valueOf(page_record));
        }
    }

}
