/*
 * Implements listMap by running the given Sql through the inherited Dao with a row-to-map
 * callback. Because the class is concrete, dao() and listPageMap must come from the raw
 * BaseServiceImpl it extends.
 */
package io.v.nutz.service.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

@SuppressWarnings("rawtypes")
public class ViServiceImpl extends BaseServiceImpl implements ViService {

    public ViServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public List<NutMap> listMap(Sql sql) {
        // Replaces any callback already set on sql, so each row comes back as a map keyed by
        // column name.
        sql.setCallback(Sqls.callback.maps());
        this.dao().execute(sql);
        return sql.getList(NutMap.class);
    }
}
