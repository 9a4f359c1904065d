/*
 * A Cnd subtype whose create() gives an empty condition to build on.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {
    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }
}
