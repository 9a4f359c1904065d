/*
 * Contract for the shared service: access to the Dao, a paged query and a list query, each taking
 * a prepared Sql.
 */
package io.v.nutz.service;

import cn.wizzer.framework.page.Pagination;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * <p>公共服务：dao、分页与列表查询</p>
 */
public interface ViService {
    Dao dao();

    Pagination listPageMap(Integer pageNumber, int pageSize, Sql sql);

    /**
     * The implementation returns each row as a NutMap of column names to values.
     */
    List<NutMap> listMap(Sql sql);
}
