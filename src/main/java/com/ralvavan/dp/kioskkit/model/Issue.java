/*
 * Immutable value that TitleServiceImpl builds from web service JSON; issues are never written to
 * the local store.
 */
package com.ralvavan.dp.kioskkit.model;

import java.util.Date;
import java.util.List;

/**
 * An issue of a title, with the addresses of its sources.
 */
public class Issue {

    private final String _id;
    private final String _titleId;
    private final String _name;
    /**
     * Null when the answer's date could not be parsed.
     */
    private final Date _date;
    /**
     * The list passed in is kept and returned as is, so changing that list later changes this
     * issue.
     */
    private final List<String> _sources;

    public Issue(String id, String titleId, String name, Date date, List<String> sources) {
        _id = id;
        _titleId = titleId;
        _name = name;
        _date = date;
        _sources = sources;
    }

    public String getId() {
        return _id;
    }

    public String getTitleId() {
        return _titleId;
    }

    public String getName() {
        return _name;
    }

    public Date getDate() {
        return _date;
    }

    public List<String> getSources() {
        return _sources;
    }
}
