/*
 * Forwards logback events to Crashlytics: each event is formatted with the encoder's layout and
 * sent as a log line, and events at ERROR or above are also reported as non-fatal exceptions. The
 * encoder must be set before start, since start will not run the appender without a layout.
 */
package co.prisator.marcopolo.backend.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {
  private static final Logger Log = LoggerFactory.getLogger(CrashlyticsAppender.class);
  private PatternLayoutEncoder encoder;

  @Override
  public void start() {
    // Without this check append would dereference a null encoder; returning before super.start
    // leaves isStarted false, so append drops every event.
    if (encoder == null || encoder.getLayout() == null) {
      addError("No layout set for the appender named [" + name + "].");
      return;
    }

    super.start();
  }

  @Override
  protected void append(ILoggingEvent event) {
    if (!isStarted())
      return;

    String message = encoder.getLayout().doLayout(event);
    Crashlytics.log(message);

    if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
      ThrowableProxy throwableProxy = (ThrowableProxy)event.getThrowableProxy();
      // When the event carries no throwable, a new Exception is built from the formatted message
      // so that an error logged without one is still reported.
      Crashlytics.logException(throwableProxy != null && throwableProxy.getThrowable() != null ? throwableProxy.getThrowable() : new Exception(event.getFormattedMessage()));
      Log.info("Logging non-fatal event to Crashlytics");
    }
  }

  public void setEncoder(PatternLayoutEncoder encoder) {
    this.encoder = encoder;
  }
}
