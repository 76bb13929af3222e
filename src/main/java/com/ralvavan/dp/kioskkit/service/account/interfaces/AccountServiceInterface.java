package com.ralvavan.dp.kioskkit.service.account.interfaces;

/**
 * Nothing calls a member of this service yet.
 */
public interface AccountServiceInterface {
}
