/*
 * Implements an interface with no members; the constructor ignores its context, so instances hold
 * no state.
 */
package com.ralvavan.dp.kioskkit.service.featureditem;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;

public class FeaturedItemServiceImpl implements FeaturedItemServiceInterface {

    public FeaturedItemServiceImpl(Context context) {
    }
}
