/*
 * A chain processor for action methods carrying @ViReturn: it replaces the method's return value
 * with a Result and then passes control on. For all other methods it only forwards.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionInfo;
import org.nutz.mvc.NutConfig;
import org.nutz.mvc.impl.processor.AbstractProcessor;

public class ViReturnProcessor extends AbstractProcessor {
    private boolean wrap;

    @Override
    public void init(NutConfig config, ActionInfo ai) throws Throwable {
        // Checked once per action at init, so process does not reflect on every request.
        wrap = ai.getMethod().isAnnotationPresent(ViReturn.class);
    }

    @Override
    public void process(ActionContext ac) throws Throwable {
        if (wrap) {
            Object re = ac.getMethodReturn();
            // Example: "ok" becomes Result.success("ok"), null becomes Result.success(), and an
            // existing Result passes through unchanged.
            ac.setMethodReturn(re instanceof Result ? re : re == null ? Result.success() : Result.success(re));
        }
        doNext(ac);
    }
}
