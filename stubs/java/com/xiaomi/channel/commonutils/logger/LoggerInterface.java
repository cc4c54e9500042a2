// Stand-in for the Xiaomi push SDK: the logger an app hands to Logger.setLogger.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {

	void setTag(String tag);

	void log(String content);

	void log(String content, Throwable t);
}
