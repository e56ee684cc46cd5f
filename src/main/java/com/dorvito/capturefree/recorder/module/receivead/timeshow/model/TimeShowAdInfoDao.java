/*
 * Declares the read, insert and delete operations on per-set ad feature rows that
 * TimeShowAdInfoDaoImpl runs against timeshow_enable_table.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import java.util.List;

public interface TimeShowAdInfoDao {
    List<TimeShowAdInfoEntity> getAll();

    List<TimeShowAdInfoEntity> getBySetId(long setId);

    void insertAll(List<TimeShowAdInfoEntity> entities);

    void deleteAll();

    void delete(List<TimeShowAdInfoEntity> entities);
}
