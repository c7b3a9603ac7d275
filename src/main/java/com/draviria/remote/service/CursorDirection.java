/*
 * Four values naming the cursor keys, taken by RemoteController.sendDirection.
 */
package com.draviria.remote.service;

/** The directions of the TV's cursor keys. */
public enum CursorDirection {
    UP, RIGHT, DOWN, LEFT
}
