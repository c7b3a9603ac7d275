/*
 * Single callback fired when the IR provider is replaced or reset.
 */
package com.draviria.remote.infrared.setup;

public interface IrListener {
    void onUpdated();
}
