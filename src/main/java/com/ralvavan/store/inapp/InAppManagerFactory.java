/*
 * Holds only the store profile enum that InAppManager subclasses report.
 */
package com.ralvavan.store.inapp;

/**
 * The stores an InAppManager can stand for.
 */
public class InAppManagerFactory {

    public enum InAppStoreProfile {
        AMAZON
    }
}
