/*
 * Empty implementation of a memberless interface; the context passed in is not kept.
 */
package com.ralvavan.dp.kioskkit.service.issue;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;

public class IssueServiceImpl implements IssueServiceInterface {

    public IssueServiceImpl(Context context) {
    }
}
