/*
 * Writes log messages to standard output and, once a configuration with a non-empty log folder and
 * writing turned on has been set, also appends them to a file in that folder through log4j. The
 * class extends log4j Level so it can build its own custom level, and each file entry is logged at
 * that level. The configuration sits in a static field that initconfig sets, so every instance and
 * the getInstance singleton share it. Each file write attaches a fresh appender to a logger named
 * after the folder and closes that appender before returning.
 */
package com.renrovio.utility;

import com.renrovio.utility.config.Log4jConfig;

import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class LogUtility extends Level{
    /**
     * A Level subclass can reach the protected Level constructor, which is how this shared custom
     * level gets made.
     */
    private static final Level level = new LogUtility(20050, "CUSTOMER", 128);
    private static Log4jConfig logconfig = null;
    private LogUtility(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
    public LogUtility() {
        super(20050, "CUSTOMER", 128);
    }
    private static LogUtility single = null;
    public static LogUtility getInstance() {
        if (single == null)
            single = new LogUtility();
        return single;
    }
    public LogUtility initconfig(Log4jConfig config){
        logconfig = config;
        return this;
    }
    
    public void log(String message){
        log(null, message);
    }
    
    public void log(Object thisclass,String message) {
		log(thisclass,"log", message);
    }
	
    /**
     * The file path is the folder and the file name joined with no separator, plus .log: folder
     * logs/ and name log give logs/log.log, so the folder must end in a separator.
     */
    public void log(Object thisclass,String filename,String message) {
        System.out.print(DateUtility.GetStringFromDate(new Date(), "yyyy-MM-dd HH:mm:ss SSS")+" "+filename+":"+message+"\r\n");
        if(logconfig==null)return;
        if(StringUtility.IsNullorEmpty(logconfig.getLogfold())||logconfig.isWritelog()==false)return;
        Logger logger = null;
        Appender appender=null;
        try{
			String datastring = DateUtility.GetStringFromDate(new Date());
			String conversionPattern = "";
			if (thisclass==null) {
				conversionPattern = "----------------------------------------->"+"\r\n"+datastring+"\r\n";
			}else {
				conversionPattern = "----------------------------------------->"+"\r\n"+thisclass.getClass().getName()+ "       " + datastring + "\r\n";
			}
            logger = Logger.getLogger(logconfig.getLogfold());
            // Clearing the appenders drops any left from an earlier call, and turning off
            // additivity keeps the entry out of parent loggers' outputs.
            logger.removeAllAppenders();
            logger.setLevel(Level.DEBUG);
            logger.setAdditivity(false);
            appender = createAppender(logconfig.getLogfold(), filename, conversionPattern, true);
            String content = message+"\r\n----------------------------------------->";
            logger.addAppender(appender);
            // The layout prints the header pattern, then this content and a newline, so each entry
            // is framed by dashed lines.
            logger.log(level, content);
        }catch(Exception e){
            e.printStackTrace();
        }finally {
           if(appender!= null){
               appender.close();
           }
        }
    }
    
    private Logger createLogger(String filePath, String fileName, String conversionPattern, boolean flag) {
		Logger logger = Logger.getLogger(fileName);
		logger.removeAllAppenders();
		logger.setLevel(Level.DEBUG);
		logger.setAdditivity(false);
		FileAppender appender = new RollingFileAppender();
		PatternLayout layout = new PatternLayout();
		layout.setConversionPattern(conversionPattern + "%m%n");
		appender.setLayout(layout);
		appender.setFile(filePath + fileName+ ".log");
		appender.setEncoding("UTF-8");
		appender.setAppend(flag);
		appender.activateOptions();
		logger.addAppender(appender);
		return logger;
    }
    
    private FileAppender createAppender(String filePath, String fileName, String conversionPattern, boolean flag) {
        FileAppender appender = new RollingFileAppender();
        PatternLayout layout = new PatternLayout();
        layout.setConversionPattern(conversionPattern + "%m%n");
        appender.setLayout(layout);
        appender.setFile(filePath + fileName+ ".log");
        appender.setEncoding("UTF-8");
        appender.setAppend(flag);
        appender.activateOptions();
        return appender;
	}
}
