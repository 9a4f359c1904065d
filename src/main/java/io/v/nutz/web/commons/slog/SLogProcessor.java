/*
 * A chain processor for actions annotated with @SLog. It writes one info log line from the
 * annotation's type, tag and message plus the request path, optionally adding the request
 * parameters and the method return as JSON, then passes control on.
 */
package io.v.nutz.web.commons.slog;

import io.v.nutz.web.commons.slog.annotation.SLog;

import javax.servlet.ServletResponse;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionInfo;
import org.nutz.mvc.NutConfig;
import org.nutz.mvc.impl.processor.AbstractProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLogProcessor extends AbstractProcessor {
    private static final Logger log = LoggerFactory.getLogger(SLogProcessor.class);
    private SLog slog;

    @Override
    public void init(NutConfig config, ActionInfo ai) throws Throwable {
        // Null for methods without @SLog; process then only forwards.
        slog = ai.getMethod().getAnnotation(SLog.class);
    }

    @Override
    public void process(ActionContext ac) throws Throwable {
        if (slog != null) {
            // Example: type "sys", tag "user", msg "add" and path /x give "[sys][user] add /x".
            StringBuilder line = new StringBuilder("[").append(slog.type()).append("][").append(slog.tag()).append("] ")
                    .append(slog.msg()).append(" ").append(ac.getPath());
            if (slog.param()) {
                line.append(" param=").append(Json.toJson(ac.getRequest().getParameterMap(), JsonFormat.tidy()));
            }
            // A ServletResponse return is left out of the log, while other values, including null,
            // are serialized. The return value exists only if the method has already run at this
            // point in the chain.
            if (slog.result() && !(ac.getMethodReturn() instanceof ServletResponse)) {
                line.append(" result=").append(Json.toJson(ac.getMethodReturn(), JsonFormat.tidy()));
            }
            log.info(line.toString());
        }
        // Runs after logging, so an exception while serializing above stops the chain.
        doNext(ac);
    }
}
