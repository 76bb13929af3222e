/*
 * Implements an interface with no members; the context is ignored and no state is kept.
 */
package com.ralvavan.dp.kioskkit.service.account;

import android.content.Context;

import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;

public class AccountServiceImpl implements AccountServiceInterface {

    public AccountServiceImpl(Context context) {
    }
}
