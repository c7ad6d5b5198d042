/*
 * Stand-in for the OAID SDK's listener (a device's identifier service).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
